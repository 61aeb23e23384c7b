/*
 * Signs in on SettingAuthActivity against a CloudStandIn account that holds two vehicles, only one
 * of them bound to a BLE MAC. fillAndConfirm types the credentials, taps sign-in and accepts the
 * confirmation dialog. signIn then waits through key issuance, and await is the shared poll loop.
 * The constants and these static helpers are reused by SettingBluetoothActivityTest.
 * BydServiceHolder is cleared before and after each test so that no session carries over, and
 * OpenScreens.closeAll closes what a test opened.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.OpenScreens;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.stubs.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sign-in on the account screen against the cloud stand-in, then key issuance. */
@RunWith(RobolectricTestRunner.class)
public class SettingAuthActivityTest {
    static final String USER = "owner@example.com";
    static final String PASSWORD = "secret1";
    /**
     * A six-digit PIN; the five-digit variant in fiveDigitPinIsRefusedBeforeAnyRequest is refused.
     */
    static final String PIN = "246810";
    static final String VIN = "LGXCE4CB0R0000011";

    private CloudStandIn cloud;
    private CloudStandIn.Account account;
    private CloudStandIn.Vehicle car;
    private StorageManager storage;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        System.setProperty("bydautolock.api.url", cloud.url());
        account = cloud.addAccount(USER, PASSWORD, PIN);
        car = cloud.addVehicle(USER, VIN, "SEAL", "12가3456", "C4:7F:0E:12:34:56");
        // The second vehicle has no BLE MAC, and its VIN is stored after the first one.
        cloud.addVehicle(USER, "LGXCE4CB0R0000012", "DOLPHIN", "34나5678", null);
        storage = new StorageManager(RuntimeEnvironment.getApplication());
        BydServiceHolder.clear();
    }

    @After
    public void stopCloud() {
        OpenScreens.closeAll();
        cloud.close();
        BydServiceHolder.clear();
    }

    @Test
    public void signInSavesAccountVinsAndTokensAndMovesOn() {
        SettingAuthActivity screen = signIn(USER, PASSWORD, PIN);

        assertTrue(storage.hasCredentials());
        assertEquals(USER, storage.getUsername());
        assertEquals(PASSWORD, storage.getPassword());
        assertEquals(PIN, storage.getPin());
        // VINs are stored comma-joined in the cloud's order, and the first one becomes the
        // selected VIN.
        assertEquals(VIN + ",LGXCE4CB0R0000012", storage.getVins());
        assertEquals(VIN, storage.getSelectedVin());
        assertEquals(account.signToken, storage.getSignToken());
        assertEquals(account.encryToken, storage.getEncryToken());
        assertTrue(screen.isFinishing());
        // startedActivities drains every intent the screen started, so MainActivity is found
        // wherever it sits in the order.
        assertTrue(startedActivities(screen).contains(MainActivity.class.getName()));
    }

    @Test
    public void wrongPasswordShowsFailureToastAndSavesNothing() {
        SettingAuthActivity screen = fillAndConfirm(USER, "wrong-password", PIN);
        // The failure toast appears only after the cloud replies, so the test polls for it.
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(screen.getString(R.string.toast_auth_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(storage.hasCredentials());
        assertNull(storage.getUsername());
        assertNull(storage.getSignToken());
    }

    @Test
    public void fiveDigitPinIsRefusedBeforeAnyRequest() {
        SettingAuthActivity screen = fillAndConfirm(USER, PASSWORD, "24681");

        // No wait is needed: the PIN toast is already shown once the click and dialog have run,
        // and a request count of zero shows the cloud was never called.
        assertEquals(screen.getString(R.string.toast_pin_required), ShadowToast.getTextOfLatestToast());
        assertEquals(0, cloud.requestCount());
        assertFalse(storage.hasCredentials());
    }

    @Test
    public void keyIssuanceStoresTheKeyDataTheCloudIssued() {
        signIn(USER, PASSWORD, PIN);

        // Key number, digital key and MAC come from the first vehicle's record. The same MAC also
        // becomes the device MAC, and the watch control password is the sign-in PIN.
        assertEquals(car.dkey, storage.getBleDk());
        assertEquals(car.keyNo, storage.getBleKeyNo());
        assertEquals(car.bleMac, storage.getBleMacAddress());
        assertEquals(car.bleMac, storage.getDeviceMac());
        assertEquals(VIN, storage.getWatchVin());
        assertEquals(PIN, storage.getWatchControlPwd());
    }

    /** Types the three fields, taps the sign-in button and confirms the responsibility dialog. */
    static SettingAuthActivity fillAndConfirm(String user, String password, String pin) {
        // The one-time entry question was answered earlier.
        new StorageManager(RuntimeEnvironment.getApplication()).setBtKeyEntryDone(true);
        // Marking the entry question done keeps that prompt from appearing, so the latest dialog
        // below is the sign-in confirmation.
        SettingAuthActivity screen = OpenScreens.open(SettingAuthActivity.class);
        ((EditText) screen.findViewById(R.id.et_username)).setText(user);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        ((EditText) screen.findViewById(R.id.et_pin)).setText(pin);
        screen.findViewById(R.id.btn_test_connection).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work posted by the click before the screen is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Signs in and waits until key issuance has ended: the screen moved on or shows its next dialog. */
    static SettingAuthActivity signIn(String user, String password, String pin) {
        SettingAuthActivity screen = fillAndConfirm(user, password, pin);
        // The confirmation dialog is kept so that a newer dialog can be told apart from it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        await(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() != confirm);
        return screen;
    }

    static void await(BooleanSupplier done) {
        // The loop runs up to 400 rounds of 25 ms, about 10 s, draining the main looper before
        // each sleep.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure, which keeps checked exceptions out of every
                // helper's signature.
                throw new AssertionError(e);
            }
        }
        // A final idle and recheck let a condition that came true during the last sleep still
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) fail("timed out");
    }

    private static List<String> startedActivities(SettingAuthActivity screen) {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity removes each intent as it returns it, so the loop drains the
        // queue. Intents without an explicit component are skipped.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }
}
