/*
 * Provides the shared set-up for the service tests. Before each test it starts a fresh
 * CloudStandIn with one account (PIN 1234) and one car, signs in through BydServiceHolder, and
 * fills StorageManager as a signed-in app would leave it. Tests drive one service instance through
 * deliver, command and deliverStarted, and poll their outcomes with waitUntil, which advances the
 * main looper between checks. The cloud is closed after each test. deliverStarted needs another
 * component to have asked for a service start first.
 */
package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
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

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the service tests: the cloud stand-in with one signed-in account and car,
 * the stored sign-in, and one real service instance that receives the start intents.
 */
public abstract class ServiceTestBase {
    /**
     * Account and car fixed in the cloud. Tests that set PIN 9999 rely on it differing from PIN.
     */
    protected static final String USER = "driver@example.com";
    protected static final String PASSWORD = "pw1234";
    protected static final String PIN = "1234";
    protected static final String VIN = "LGXCE4CB0R0000001";
    /**
     * Prefix joined to short names such as WIDGET_LOCK to form intent actions. SOURCE is the extra
     * that names where a command came from.
     */
    protected static final String ACTION = "com.cyvovik.bydautolock.action.";
    protected static final String SOURCE = "com.cyvovik.bydautolock.extra.ACTION_SOURCE";

    protected CloudStandIn cloud;
    protected CloudStandIn.Vehicle car;
    protected Application app;
    protected StorageManager storage;
    /**
     * Null until the first deliver and again after endService.
     */
    private ServiceController<AutoLockForegroundService> service;
    /**
     * Increases on each delivery, so each onStartCommand call gets a new start id, beginning at 1.
     */
    private int startId;

    @Before
    public void startCloudAndSignIn() throws Exception {
        cloud = CloudStandIn.start();
        // Set before the API client is built and signs in below, so its requests go to
        // cloud.url().
        System.setProperty("bydautolock.api.url", cloud.url());
        cloud.addAccount(USER, PASSWORD, PIN);
        car = cloud.addVehicle(USER, VIN, "BYD SEALION 7", "12가3456", null);
        app = RuntimeEnvironment.getApplication();
        storage = new StorageManager(app);
        // The vehicle mirror and lockCmdInFlight are static, so they carry over between tests in
        // one JVM unless reset here.
        LogoutFlow.clearVehicleMirror();
        AutoLockForegroundService.lockCmdInFlight = false;

        // Earlier tests may have signed out and emptied the holder, so it is rebuilt from scratch.
        BydServiceHolder.clear();
        BydServiceHolder.init(BydConfig.fromRegion("KR"));
        BydServiceHolder.setCredentials(USER, PASSWORD);
        BydServiceHolder.setControlPin(PIN);
        BydVehicleService client = BydServiceHolder.getInstance();
        // onError never counts down, so a failed sign-in shows as the 10-second timeout at the
        // assertion.
        CountDownLatch signedIn = new CountDownLatch(1);
        client.login(USER, PASSWORD, new BydApiCallback<String>() {
            @Override public void onSuccess(String userId) { signedIn.countDown(); }
            @Override public void onError(String errorMessage, Exception exception) { }
        });
        assertTrue("sign-in", signedIn.await(10, TimeUnit.SECONDS));
        storage.setUsername(USER);
        storage.setPassword(PASSWORD);
        storage.setPin(PIN);
        storage.setRegion("KR");
        // The tokens come from the live client sign-in, so the service starts already signed in.
        storage.setSignToken(client.getSignToken());
        storage.setEncryToken(client.getEncryToken());
        storage.setVins(VIN);
        storage.setSelectedVin(VIN);
        storage.setHasCredentials(true);
        storage.setServiceEnabled(true);
        // What the app's first open and a skipped BLE onboarding leave behind.
        storage.setLastSeenVersionCode(BuildConfig.VERSION_CODE);
        storage.setOnboardingSkipped(true);
        // Today's control-password probe is spent: it sends nothing beside the commands a test looks at.
        storage.setControlPwdProbeDay(ControlPasswordGuard.dayKey(System.currentTimeMillis()));
    }

    @After
    public void stopCloud() {
        cloud.close();
    }

    /** Hands a start intent to the service, created on the first one, as Android would. */
    protected AutoLockForegroundService deliver(Intent intent) {
        // The first intent creates the service. Later ones reuse the same controller and only swap
        // its intent.
        if (service == null) {
            service = Robolectric.buildService(AutoLockForegroundService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, ++startId);
        return service.get();
    }

    /** Ends the service instance, as Android does once it stops; the next start creates a new one. */
    protected void endService() {
        // After this the next deliver builds and creates a new instance.
        service.destroy();
        service = null;
    }

    /** Key issuance as sign-in runs it; the stored key is the one the cloud issued. */
    protected void adoptKey() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Only onComplete counts the latch down, so a failure shows as the 10-second timeout.
        SelfWatchAuthFlow.establish(app, BydServiceHolder.getInstance(), new SelfWatchAuthFlow.Listener() {
            @Override public void onProgress(String message) { }
            @Override public void onComplete(TokenInfoBean tokenInfo) { done.countDown(); }
            @Override public void onError(String stage, String message) { }
        });
        assertTrue("key issued", done.await(10, TimeUnit.SECONDS));
        assertEquals(car.dkey, storage.getBleDk());
    }

    protected AutoLockForegroundService command(String action, String source) {
        return deliver(new Intent(app, AutoLockForegroundService.class)
                .setAction(ACTION + action).putExtra(SOURCE, source));
    }

    /** Delivers the service start another component asked for last, which must carry action. */
    protected AutoLockForegroundService deliverStarted(String action) {
        Intent started = null;
        // Drains every recorded service start and keeps only the last; earlier starts are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started = i;
        assertNotNull("no service start for " + action, started);
        assertEquals(ACTION + action, started.getAction());
        return deliver(started);
    }

    protected void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks the condition up to 500 times. Each round first idles the main looper by 20 ms of
        // clock time and then sleeps 20 ms of real time, about 10 seconds in all. The looper is
        // idled even when the condition already holds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** A posted notification with this title, or null. */
    protected Notification notice(String title) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null", so such a notification
            // does not match and is not dereferenced.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    /**
     * Collects the text of every TextView in the tree, depth first, including subclasses such as
     * Button, and only descends into ViewGroups.
     */
    protected static void collectTexts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
