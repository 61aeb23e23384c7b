/*
 * Boots the app under Robolectric against local CloudStandIn and UpdateServerStandIn servers. It
 * first does the sign-in work, so the launcher starts in a signed-in state. It then follows the
 * launcher's hand-offs to the screen that stays open, prints that screen's visible texts and
 * renders it to a PNG. Both URL properties are set before signIn and before the launch, so every
 * later call sees the local servers. After each activity start, settle gives background threads
 * real time and the paused main looper the same span of its own time.
 */
package com.cyvovik.bydautolock.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvovik.bydautolock.BuildConfig;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydConfig;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.bydapi.SelfWatchAuthFlow;
import com.cyvovik.bydautolock.model.TokenInfoBean;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.stubs.CloudStandIn;
import com.cyvovik.bydautolock.stubs.UpdateServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way Android would, with Robolectric as the host: the stand-ins come up on
 * localhost, the manifest's MAIN/LAUNCHER activity starts through the real Application, and the
 * run prints the screen's visible texts and writes target/start-app.png. Not part of the test
 * suite (surefire's default includes skip it); it asserts nothing. Run:
 * mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class StartApp {
    /**
     * The account credentials and PIN are registered with CloudStandIn and reused by signIn, so
     * both sides match.
     */
    private static final String USER = "driver@example.com";
    private static final String PASSWORD = "pw1234";
    private static final String PIN = "1234";

    @Test
    public void start() throws Exception {
        // The file advertises a version code one above this build's, so any update check made
        // during start sees a newer version.
        Path updateFile = Files.createTempFile("update", ".properties");
        Files.writeString(updateFile, "versionCode=" + (BuildConfig.VERSION_CODE + 1)
                + "\nversionName=3.8\nnews=잠금 안정성 개선\n");
        // try-with-resources shuts both servers down even if startup throws.
        try (CloudStandIn cloud = CloudStandIn.start();
             UpdateServerStandIn update = new UpdateServerStandIn(updateFile)) {
            System.setProperty("bydautolock.update.url", update.url());
            System.setProperty("bydautolock.api.url", cloud.url());
            cloud.addAccount(USER, PASSWORD, PIN);
            // This is the only vehicle on the account, so it is the first VIN that signIn stores
            // as selected.
            cloud.addVehicle(USER, "LGXCE4CB0R0000001", "BYD SEALION 7", "12가3456", "AA:BB:CC:DD:EE:01");

            Application app = RuntimeEnvironment.getApplication();
            signIn(app);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = start(launch);
            settle();
            // The host starts whatever the launcher hands over to when it finishes at once.
            for (int hops = 0; hops < 3 && activity.isFinishing(); hops++) {
                Intent next = shadowOf(activity).getNextStartedActivity();
                // A finishing activity that started nothing ends the chain, and the cap of three
                // hops stops a cycle of self-finishing screens from running forever.
                if (next == null) break;
                activity = start(next);
                settle();
            }

            System.out.println("== " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
            File png = new File("target", "start-app.png");
            writePng(activity, png);
            System.out.println("== PNG " + png.getAbsolutePath());
        }
    }

    /**
     * What the sign-in screen does with the user's account: sign in, list the vehicles, store
     * both, then issue the watch key. The version code is what the app's first open stores.
     */
    private static void signIn(Application app) throws Exception {
        StorageManager storage = new StorageManager(app);
        BydServiceHolder.init(BydConfig.fromRegion("KR"));
        BydServiceHolder.setCredentials(USER, PASSWORD);
        BydServiceHolder.setControlPin(PIN);
        BydVehicleService service = BydServiceHolder.getInstance();
        // Each Reply turns a callback into a future, so the steps run strictly in order. Each get
        // waits up to 20 s and rethrows onError as an ExecutionException, so a failed step stops
        // the run before anything is stored.
        Reply<String> login = new Reply<>();
        service.login(USER, PASSWORD, login);
        String userId = login.get(20, TimeUnit.SECONDS);
        Reply<List<String>> list = new Reply<>();
        service.fetchVehicleList(list);
        List<String> vins = list.get(20, TimeUnit.SECONDS);
        storage.setUsername(USER);
        storage.setPassword(PASSWORD);
        storage.setPin(PIN);
        storage.setRegion("KR");
        storage.setUserId(userId);
        // Both tokens are read from the service only after login has succeeded and the list has
        // returned.
        storage.setSignToken(service.getSignToken());
        storage.setEncryToken(service.getEncryToken());
        storage.setVins(String.join(",", vins));
        // The first VIN in the cloud's order becomes the selected one; an empty list would throw
        // here.
        storage.setSelectedVin(vins.get(0));
        storage.setHasCredentials(true);
        CompletableFuture<Object> key = new CompletableFuture<>();
        // establish reports through the listener, so the future completes on onComplete or fails
        // with the stage and message from onError. Progress messages are ignored.
        SelfWatchAuthFlow.establish(app, service, new SelfWatchAuthFlow.Listener() {
            @Override public void onProgress(String message) { }
            @Override public void onComplete(TokenInfoBean tokenInfo) { key.complete(tokenInfo); }
            @Override public void onError(String stage, String message) {
                key.completeExceptionally(new IllegalStateException(stage + ": " + message));
            }
        });
        key.get(20, TimeUnit.SECONDS);
        storage.setLastSeenVersionCode(BuildConfig.VERSION_CODE);
    }

    /**
     * A future that doubles as a BydApiCallback: onSuccess completes it with the result, and
     * onError completes it exceptionally with the message and the original exception as cause.
     */
    private static final class Reply<T> extends CompletableFuture<T> implements BydApiCallback<T> {
        @Override public void onSuccess(T result) { complete(result); }
        @Override public void onError(String errorMessage, Exception exception) {
            completeExceptionally(new IllegalStateException(errorMessage, exception));
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Robolectric builds activities by class, so the intent's component class is loaded and
        // checked to be an Activity. An intent without an explicit component would throw here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lets background replies land and the main thread's posts run, about 3 s of both clocks. */
    private static void settle() throws InterruptedException {
        // Each round sleeps 100 ms of real time for worker threads, then advances the paused main
        // looper by the same 100 ms so that delayed posts fire. Thirty rounds give about 3 s.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void printTexts(View v) {
        // A hidden view ends the walk for its whole subtree, so only on-screen text is printed.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Text that is blank after trimming is skipped, so empty labels add no lines.
            if (t != null && t.toString().trim().length() > 0) System.out.println(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    private static void writePng(Activity activity, File file) throws Exception {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // The decor is measured exactly at the display size. With the w400dp-h860dp-xhdpi
        // qualifiers the density is 2, which gives an 800 by 1720 pixel bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // mkdirs creates target when it does not exist yet, before the stream opens.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
