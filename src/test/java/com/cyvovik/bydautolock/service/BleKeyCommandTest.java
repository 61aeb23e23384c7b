/*
 * Sends door and trunk commands through AutoLockForegroundService with a BLE key adopted from the
 * cloud, and checks which route carried them. Tests that call CarBleStandIn.start let the car
 * answer over BLE. The fallback test leaves it out, so BLE stays silent, and advance moves the
 * main looper's clock past the route's timeouts. The service's static fields sRecentControlViaBle
 * and sLastKnownLock are read to tell whether BLE carried the last command and what lock state it
 * left.
 */
package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.storage.WatchCredentialSnapshot;
import com.cyvovik.bydautolock.stubs.CarBleStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Door and trunk commands over the BLE key, against the car stand-in, through the service. */
@RunWith(RobolectricTestRunner.class)
public class BleKeyCommandTest extends ServiceTestBase {
    /**
     * The car's BLE address. The wrong-key test also puts it into its replacement credential, so
     * only the key differs.
     */
    private static final String MAC = "C0:11:22:33:44:55";

    @Before
    public void issueKey() throws Exception {
        // Every test starts from a car with this address and with BLUETOOTH_CONNECT granted, so
        // the BLE path is not held back by the runtime permission.
        car.bleMac = MAC;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void lockFromHomeGoesOverBle() throws Exception {
        // Leaves storage holding the key the cloud issued for this car; adoptKey itself checks
        // this.
        adoptKey();
        CarBleStandIn.start(cloud, VIN);
        car.locked = false;
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            home.get().findViewById(R.id.btn_manual_lock).performClick();
            // The home button only asks for a service start. deliverStarted hands that start to
            // the service.
            deliverStarted("WIDGET_LOCK");
            // The LOCK busy flag clears once the command has ended, so the assertions below see
            // its outcome.
            waitUntil("lock result", () -> !storage.isUiBusy("LOCK"));
            assertTrue(car.locked);
            assertTrue(AutoLockForegroundService.sRecentControlViaBle);
            assertEquals(VehicleStatus.LockState.LOCKED, AutoLockForegroundService.sLastKnownLock);
            TextView last = home.get().findViewById(R.id.tv_last_api_call);
            waitUntil("home shows the result", () -> last.getText().toString().contains(app.getString(R.string.toast_lock_success)));
            // The start-side drawable of the result line marks the route, and it must be the BLE
            // icon.
            Drawable route = last.getCompoundDrawablesRelative()[0];
            assertEquals(R.drawable.ic_notif_ble, shadowOf(route).getCreatedFromResId());
        } finally {
            home.pause().stop().destroy();
        }
    }

    /** The REST ladder: the typed PIN is refused, the watch key's control password carries the lock. */
    @Test
    public void silentCarLockFallsBackToRestOnce() throws Exception {
        adoptKey();
        // Without CarBleStandIn.start the car never answers over BLE.
        storage.setPin("9999");
        car.locked = false;
        command("WIDGET_LOCK", "home_widget");
        // Moves the clock past both the readiness wait and the authentication wait, so the BLE
        // route gives up and the command goes to REST.
        advance(BleCommandRoute.READINESS_TIMEOUT_MS + GattSessionManager.AUTH_TIMEOUT_MS);
        waitUntil("lock result", () -> !storage.isUiBusy("LOCK"));
        assertTrue(car.locked);
        // Exactly one command reached the car: the fallback sent the lock once, not again after
        // BLE.
        assertEquals(1, car.commandsApplied);
        assertFalse(AutoLockForegroundService.sRecentControlViaBle);
        assertTrue("no lockout", storage.hasCredentials());
    }

    @Test
    public void wrongKeyIsRefusedAndEndsInFailureNotice() throws Exception {
        adoptKey();
        // No PIN and no watch control password: REST cannot carry the command.
        storage.setPin(null);
        // Replaces the adopted credential with one the car does not accept, while keeping the
        // car's BLE password, key number and MAC.
        storage.adoptWatchCredential(new WatchCredentialSnapshot(null, null, null, null, "0", VIN, null,
                "00112233445566778899aabbccddeeff", car.blePassword, car.keyNo, 1, MAC, VIN, null));
        CarBleStandIn.start(cloud, VIN);
        car.locked = false;
        command("WIDGET_LOCK", "home_widget");
        // The session end leaves the parked command its readiness wait (BleSessionEndEscalationPolicy).
        advance(BleCommandRoute.READINESS_CAP_MS);
        waitUntil("lock result", () -> !storage.isUiBusy("LOCK"));
        assertFalse(car.locked);
        assertEquals(0, car.commandsApplied);
        // The failure must show as a posted notification in the error category. Any one such
        // notification is enough.
        boolean failureNotice = false;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            failureNotice |= Notification.CATEGORY_ERROR.equals(n.category);
        }
        assertTrue(failureNotice);
    }

    @Test
    public void trunkOverBle() throws Exception {
        adoptKey();
        CarBleStandIn.start(cloud, VIN);
        command("TRUNK_TOGGLE", "home_widget");
        waitUntil("trunk opened", () -> car.trunkOpen && !storage.isUiBusy("TRUNK"));
        assertTrue(storage.isUiTrunkOpen());
        assertTrue(AutoLockForegroundService.sRecentControlViaBle);
    }

    /**
     * Advances the main looper in 500 ms steps, sleeping 5 ms between steps so background threads
     * can post their results. The step count rounds up: 1200 gives three steps, 1500 ms of looper
     * time, and 0 gives none.
     */
    private void advance(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(5);
        }
    }
}
