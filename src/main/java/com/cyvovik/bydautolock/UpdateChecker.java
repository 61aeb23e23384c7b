/*
 * Fetches the latest version code, name and news from an HTTP endpoint and caches them in a
 * private prefs file, which every query method then reads. Both refreshInBackground and check run
 * fetch on a new worker thread and then return to the main thread, and check also shows a dialog.
 * isUpdateAvailable, shouldShowBanner and the latest-version getters only read the cache, so they
 * report whatever the last successful fetch stored, and nothing before the first one.
 * dismissBanner records the cached code so the banner stays hidden until a different code is
 * fetched.
 */
package com.cyvovik.bydautolock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.cyvovik.bydautolock.log.LogManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the update server for the latest version and its news, and keeps the answer so the home can
 * show the menu dot, the news badge and the banner. The server is read from the system property
 * bydautolock.update.url and answers {"versionCode":int,"versionName":"…","news":"…"}.
 */
public final class UpdateChecker {
    /**
     * Own prefs file, separate from StorageManager's, so these values survive independently of
     * sign-in data.
     */
    private static final String PREFS = "update_check";
    private static final String KEY_CODE = "latest_code";
    private static final String KEY_NAME = "latest_name";
    private static final String KEY_NEWS = "latest_news";
    /**
     * The latest code at which the user hid the banner; 0 until dismissBanner first runs.
     */
    private static final String KEY_DISMISSED = "dismissed_code";
    private static final String DEFAULT_URL = "http://127.0.0.1:8765/update";

    private UpdateChecker() {}

    /** Fetches on a worker thread; onDone runs on the main thread either way. */
    public static void refreshInBackground(Context context, Runnable onDone) {
        // The worker keeps only the application context, so a finished activity is not held by the
        // thread.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            fetch(app);
            // Posted whether fetch succeeded or not, so callers can always refresh their UI from
            // the cache.
            new Handler(Looper.getMainLooper()).post(onDone);
        }, "update-check").start();
    }

    /** Fetches, then shows the version and news to the user and runs onDone. */
    public static void check(Activity activity, Runnable onDone) {
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            boolean ok = fetch(app);
            activity.runOnUiThread(() -> {
                // onDone runs before the finishing check, so the caller hears back even if no
                // dialog can be shown.
                onDone.run();
                // Showing a dialog on a finishing or destroyed activity would fail, so only the
                // dialog is skipped.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                String title;
                if (!ok) {
                    title = "업데이트 정보를 가져오지 못했습니다.";
                } else if (isUpdateAvailable(app)) {
                    title = "새 버전 v" + UpdateLabel.versionLabel(latestVersionName(app), latestVersionCode(app)) + " 사용 가능";
                } else {
                    title = "최신 버전을 사용 중입니다.";
                }
                // The message is the cached news, so after a failed fetch it is the news from the
                // last success, or empty.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(prefs(app).getString(KEY_NEWS, ""))
                        .setPositiveButton("확인", null)
                        .show();
            });
        }, "update-check").start();
    }

    public static boolean isUpdateAvailable(Context context) {
        // Example: cached 290 against VERSION_CODE 286 gives true; with nothing cached the default
        // 0 gives false.
        return latestVersionCode(context) > BuildConfig.VERSION_CODE;
    }

    public static boolean shouldShowBanner(Context context) {
        // Example: latest 290, dismissed 0 shows the banner; after dismissBanner stores 290 it
        // hides; a later fetch caching 291 shows it again.
        return isUpdateAvailable(context)
                && prefs(context).getInt(KEY_DISMISSED, 0) != latestVersionCode(context);
    }

    public static String latestVersionName(Context context) {
        // Null before any successful fetch, or when the server sent no versionName.
        return prefs(context).getString(KEY_NAME, null);
    }

    public static int latestVersionCode(Context context) {
        return prefs(context).getInt(KEY_CODE, 0);
    }

    /** Hides the banner for the current latest version; a newer one shows it again. */
    public static void dismissBanner(Context context) {
        // Records the currently cached code, so dismissing before any fetch stores 0.
        prefs(context).edit().putInt(KEY_DISMISSED, latestVersionCode(context)).apply();
    }

    private static boolean fetch(Context context) {
        HttpURLConnection conn = null;
        try {
            // The system property overrides the endpoint; without it the localhost default is
            // used.
            conn = (HttpURLConnection) new URL(System.getProperty("bydautolock.update.url", DEFAULT_URL)).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            // Any status other than 200 returns false and leaves the cached values unchanged.
            if (conn.getResponseCode() != 200) {
                LogManager.logDev("UPDATE|FAIL|http=" + conn.getResponseCode());
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // Reads the whole body into memory before parsing.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            // getInt throws when versionCode is missing or not a number, so such a reply lands in
            // the catch and writes nothing.
            int code = json.getInt("versionCode");
            // All three keys go in one edit, so readers never see a code paired with another
            // fetch's name or news.
            prefs(context).edit()
                    .putInt(KEY_CODE, code)
                    .putString(KEY_NAME, json.optString("versionName", null))
                    .putString(KEY_NEWS, json.optString("news", ""))
                    .apply();
            LogManager.logDev("UPDATE|OK|latest=" + code + "|current=" + BuildConfig.VERSION_CODE);
            return true;
        } catch (Exception e) {
            LogManager.logDev("UPDATE|FAIL|reason=" + e.getMessage());
            return false;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (conn != null) conn.disconnect();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
