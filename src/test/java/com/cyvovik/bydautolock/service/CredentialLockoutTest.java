/*
 * Follows a control PIN the car refuses from the first failed command to sign-out, the lockout
 * screen and the service stopping. It also checks the once-a-day probe of the control password,
 * counting /control/start requests that reach the cloud. Storing probe day 0 forces a probe on the
 * next service start; ServiceTestBase otherwise marks today as already probed.
 * assertWrongPasswordMask takes the next started activity from the shadow queue, so each call uses
 * up one start.
 */
package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.ui.CredentialLockoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * A control PIN the car refuses (5005) signs out, shows the lockout screen and its fix, and stops
 * the service; the daily probe finds a refused PIN before any command.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialLockoutTest extends ServiceTestBase {

    @Test
    public void wrongControlPinShowsLockoutAndLogsOut() throws Exception {
        // Differs from the account's PIN 1234, so the car refuses the command.
        storage.setPin("9999");
        AutoLockForegroundService service = command("WIDGET_LOCK", "home_widget");
        waitUntil("lockout", () -> !storage.hasCredentials());
        assertEquals(5005, storage.getCredentialLockoutCode());
        // Signing out also empties the shared client holder.
        assertNull(BydServiceHolder.getInstance());
        assertWrongPasswordMask();
        // Trying again cannot help: the alert tells the fix and carries no retry.
        Notification fix = notice(FailureAlertText.title(false, FailureAlertText.Cause.WRONG_CONTROL_PASSWORD));
        assertEquals(FailureAlertText.credentialFix(FailureAlertText.Cause.WRONG_CONTROL_PASSWORD, false, false),
                fix.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No actions means the alert offers no retry button, unlike the door-open alert in
        // DoorCommandTest.
        assertNull(fix.actions);

        // The lockout asks for a LOGOUT start. Handing that start to the service makes it stop
        // itself.
        deliverStarted("LOGOUT");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(AutoLockForegroundService.getCurrentState().isRunning);
    }

    @Test
    public void dailyProbeConfirmsTheRightPinOnceAndLocksOutAWrongOne() throws Exception {
        // The day key the probe must record once it has run.
        int today = ControlPasswordGuard.dayKey(System.currentTimeMillis());
        // Day 0 never matches today, so the next service start sends a probe.
        storage.setControlPwdProbeDay(0);
        deliver(new Intent(app, AutoLockForegroundService.class));
        // Waits for the probe's result poll, then lets the rest of its handling finish.
        waitUntil("probe answered", () -> cloud.requestCount("/control/result") > 0);
        settle();
        assertEquals(1, cloud.requestCount("/control/start"));
        assertEquals(today, storage.getControlPwdProbeDay());
        assertTrue("confirmed, nothing locked out", storage.hasCredentials());
        // No screen was started, so the lockout screen did not appear.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A new service instance the same day sends no second probe.
        endService();
        deliver(new Intent(app, AutoLockForegroundService.class));
        settle();
        // Still one probe: the stored day is today, so the new instance skips it.
        assertEquals(1, cloud.requestCount("/control/start"));

        // Another day, with a PIN the car refuses: the probe locks out.
        endService();
        storage.setControlPwdProbeDay(0);
        storage.setPin("9999");
        deliver(new Intent(app, AutoLockForegroundService.class));
        waitUntil("lockout", () -> !storage.hasCredentials());
        // The second probe, sent by the new start after the day was reset.
        assertEquals(2, cloud.requestCount("/control/start"));
        assertEquals(today, storage.getControlPwdProbeDay());
        assertWrongPasswordMask();
    }

    /**
     * Gives background replies about half a second, in 10 rounds of a 50 ms sleep followed by a
     * main looper idle, with no condition to wait on.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertWrongPasswordMask() {
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(CredentialLockoutActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<CredentialLockoutActivity> mask =
                Robolectric.buildActivity(CredentialLockoutActivity.class, shown).setup();
        List<String> texts = new ArrayList<>();
        collectTexts(mask.get().getWindow().getDecorView(), texts);
        // Torn down once its texts are collected, before the assertion can fail.
        mask.pause().stop().destroy();
        assertTrue(texts.toString(), texts.contains(ControlPasswordGuard.TITLE_WRONG));
    }
}
