/*
 * Runs one feedback upload at a time from a process-wide singleton and relays its progress and
 * result to whichever listener is set. start builds a FeedbackSender from an HTTP transport, a
 * FeedbackPacker, a store for the pending upload backed by SharedPreferences, and a JSON meta
 * builder. It then runs send on a background thread. Progress and the final result are posted to
 * the main looper, and running is cleared there just before onFinished. The transport offers two
 * calls: postMeta sends JSON to /feedback, and putLog streams the gzip to /feedback/{id}/log under
 * a per-upload key.
 */
package com.cyvovik.bydautolock.feedback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.cyvovik.bydautolock.BuildConfig;
import com.cyvovik.bydautolock.log.LogManager;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Process-wide owner of the one feedback upload, so it outlives the screen that started it. The
 * send runs on its own thread; the listener hears about it on the main thread.
 */
public final class FeedbackUploader {

    /** Called on the main thread. */
    public interface Listener {
        void onProgress(int percent);
        void onFinished(boolean success);
    }

    /** Endpoint and app key settings; with no key the sender fails with FAIL_NO_KEY. */
    private static final String PROP_URL = "bydautolock.feedback.url";
    /**
     * Read from system properties on each start. It may be null and is passed unchanged to both
     * the sender and the transport.
     */
    private static final String PROP_KEY = "bydautolock.feedback.key";
    private static final String DEFAULT_URL = "http://127.0.0.1:8790";
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes, handed to FeedbackSender as its log size limit.
     */
    private static final long MAX_LOG_BYTES = 5L * 1024 * 1024;

    /**
     * Created and read only inside the synchronized get.
     */
    private static FeedbackUploader instance;

    private final Context appContext;
    /**
     * Posts listener callbacks and the reset of running onto the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PrefsStore store;
    private Listener listener;
    /**
     * Volatile because the upload thread, the main thread and callers of isRunning or percent all
     * touch these fields.
     */
    private volatile boolean running;
    private volatile int percent;

    private FeedbackUploader(Context context) {
        this.appContext = context.getApplicationContext();
        this.store = new PrefsStore(appContext.getSharedPreferences("feedback_upload", Context.MODE_PRIVATE));
    }

    /**
     * Keeps the application context of the first caller; contexts passed on later calls are
     * ignored.
     */
    public static synchronized FeedbackUploader get(Context context) {
        if (instance == null) {
            instance = new FeedbackUploader(context);
        }
        return instance;
    }

    /** The message of a saved upload that can still be resumed, else null. */
    public String resumableMessage() {
        // store.load() is null when no pending message key is saved. The current time is passed
        // along with the stored state.
        FeedbackSender.Pending p = FeedbackSender.resumable(store.load(), System.currentTimeMillis());
        return p == null ? null : p.message;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public void clearListener(Listener l) {
        // Clears only when the given listener is still the current one, so a screen that is going
        // away does not remove a listener a newer screen has already set.
        if (listener == l) listener = null;
    }

    public boolean isRunning() {
        return running;
    }

    public int percent() {
        return percent;
    }

    /** False when an upload is already running. */
    public synchronized boolean start(String body) {
        // running stays true until the main thread handles the finish post. A start called after
        // send returns but before that post still gets false.
        if (running) return false;
        running = true;
        percent = 0;
        // The key and URL are read on each start, so a changed property applies from the next
        // upload.
        String key = System.getProperty(PROP_KEY);
        // The clock, sleep and log sink are passed in as functions. Log lines go to LogManager
        // under the tag AutoLockService.
        FeedbackSender sender = new FeedbackSender(key, MAX_LOG_BYTES,
                new HttpTransport(System.getProperty(PROP_URL, DEFAULT_URL), key),
                new FeedbackPacker(appContext),
                store, FeedbackUploader::meta, System::currentTimeMillis, Thread::sleep,
                line -> LogManager.log("AutoLockService", line));
        new Thread(() -> {
            FeedbackSender.Outcome outcome = sender.send(body, p -> {
                // Skips repeated values so the main thread gets one post per change. For example,
                // reports of 40, 40, 41 cause two posts.
                if (p == percent) return;
                percent = p;
                main.post(() -> {
                    // The listener is read when the post runs, so whichever listener is set at
                    // that moment hears it, or no one if none is set.
                    if (listener != null) listener.onProgress(p);
                });
            });
            main.post(() -> {
                running = false;
                // Only the SENT outcome counts as success; every other outcome reports false.
                if (listener != null) listener.onFinished(outcome == FeedbackSender.Outcome.SENT);
            });
        }, "feedback-upload").start();
        return true;
    }

    /**
     * Builds the meta body. range is 7d or all, and device joins manufacturer, model and SDK
     * level, such as "X Y / 33".
     */
    private static String meta(String message, FeedbackSender.Packed packed) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        o.addProperty("range", packed.last7Days ? "7d" : "all");
        o.addProperty("logBytes", packed.result.gzBytes);
        o.addProperty("rawBytes", packed.result.rawBytes);
        o.addProperty("lines", packed.result.lines);
        o.addProperty("versionCode", BuildConfig.VERSION_CODE);
        o.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL + " / " + Build.VERSION.SDK_INT);
        return o.toString();
    }

    /** POST {url}/feedback with the meta, then PUT {url}/feedback/{id}/log with the gzip. */
    private static final class HttpTransport implements FeedbackSender.Transport {
        private final String url;
        private final String appKey;

        HttpTransport(String url, String appKey) {
            this.url = url;
            this.appKey = appKey;
        }

        @Override
        public FeedbackSender.Resp postMeta(String body) throws IOException {
            // Fixed-length streaming sends a Content-Length header and writes the body without
            // buffering it first.
            HttpURLConnection c = open(url + "/feedback", "POST");
            c.setRequestProperty("X-App-Key", appKey);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            return read(c);
        }

        @Override
        public FeedbackSender.Resp putLog(long id, String uploadKey, File gz,
                                          FeedbackSender.Progress progress) throws IOException {
            HttpURLConnection c = open(url + "/feedback/" + id + "/log", "PUT");
            c.setRequestProperty("X-Upload-Key", uploadKey);
            c.setRequestProperty("Content-Type", "application/gzip");
            long total = gz.length();
            // The declared length is the file size measured here. The loop below must write
            // exactly that many bytes, or HttpURLConnection throws IOException.
            c.setFixedLengthStreamingMode(total);
            try (InputStream in = new FileInputStream(gz); OutputStream out = c.getOutputStream()) {
                byte[] buf = new byte[16 * 1024];
                long sent = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                    // Math.max(1, total) avoids dividing by zero for an empty file. For example,
                    // 32 KiB sent of 64 KiB reports 50.
                    progress.onPercent((int) (sent * 100 / Math.max(1, total)));
                }
            }
            return read(c);
        }

        private static HttpURLConnection open(String address, String method) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setRequestMethod(method);
            // Both the POST and the PUT send a body, so output is enabled for every connection.
            c.setDoOutput(true);
            // 15 s to connect and 30 s per read before a SocketTimeoutException.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            return c;
        }

        private static FeedbackSender.Resp read(HttpURLConnection c) throws IOException {
            try {
                int code = c.getResponseCode();
                // For status 400 and above the body comes from the error stream, because
                // getInputStream would throw. The error stream can be null, in which case an empty
                // body is returned.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in == null) return new FeedbackSender.Resp(code, "");
                try (InputStream body = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = body.read(b)) > 0) buf.write(b, 0, n);
                    return new FeedbackSender.Resp(code, buf.toString("UTF-8"));
                }
            } finally {
                // Runs even when reading throws, so the connection is always released.
                c.disconnect();
            }
        }
    }

    /** Keeps the one pending upload under feedback_pending_* keys. */
    private static final class PrefsStore implements FeedbackSender.Store {
        private final SharedPreferences prefs;

        PrefsStore(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public FeedbackSender.Pending load() {
            // The presence of the message key alone decides whether a pending upload exists.
            // Absent fields fall back to null, 0 or false.
            if (!prefs.contains("feedback_pending_message")) return null;
            return new FeedbackSender.Pending(
                    prefs.getString("feedback_pending_message", null),
                    prefs.getLong("feedback_pending_id", 0),
                    prefs.getString("feedback_pending_uploadKey", null),
                    prefs.getString("feedback_pending_gzPath", null),
                    prefs.getBoolean("feedback_pending_last7Days", false),
                    prefs.getLong("feedback_pending_expiresAtMs", 0));
        }

        @Override
        public void save(FeedbackSender.Pending p) {
            prefs.edit()
                    .putString("feedback_pending_message", p.message)
                    .putLong("feedback_pending_id", p.id)
                    .putString("feedback_pending_uploadKey", p.uploadKey)
                    .putString("feedback_pending_gzPath", p.gzPath)
                    .putBoolean("feedback_pending_last7Days", p.last7Days)
                    .putLong("feedback_pending_expiresAtMs", p.expiresAtMs)
                    .apply();
        }

        @Override
        public void clear() {
            // Removes every key in the feedback_upload preferences file, and apply writes the
            // change asynchronously.
            prefs.edit().clear().apply();
        }
    }
}
