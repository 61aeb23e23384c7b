/*
 * Sends door commands the way a user does, from the home screen's lock button and from a tap on
 * the unlock widget. Each tap records a service start, and deliverStarted hands it to the service.
 * The test then waits until the service's static lock state, the UI busy flag and the car agree. A
 * second test has the car refuse a lock while the trunk is open, then sends the alert's retry
 * action and follows its progress notice until the car locks.
 */
package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.widget.UnlockWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Lock from the home button and unlock from a widget, through the service, reach the car; a
 * refused lock is tried again from its alert.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorCommandTest extends ServiceTestBase {

    @Test
    public void lockFromHomeButtonAndUnlockFromWidget() throws Exception {
        // Starts unlocked, so a successful lock changes the car's state.
        car.locked = false;
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            home.get().findViewById(R.id.btn_manual_lock).performClick();
            deliverStarted("WIDGET_LOCK");
            // Both the service's lock state and the cleared busy flag must hold before checking
            // the car.
            waitUntil("lock result", () -> AutoLockForegroundService.sLastKnownLock == VehicleStatus.LockState.LOCKED
                    && !storage.isUiBusy("LOCK"));
            assertTrue(car.locked);
            // The in-flight flag must be cleared once the lock ends; ServiceTestBase resets it
            // before each test.
            assertFalse(AutoLockForegroundService.lockCmdInFlight);
            TextView last = home.get().findViewById(R.id.tv_last_api_call);
            waitUntil("home shows the result", () -> last.getText().toString().contains(app.getString(R.string.toast_lock_success)));
        } finally {
            home.pause().stop().destroy();
        }

        // Creates a widget instance; clicking its root view fires the widget's pending intent,
        // which records a service start.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(UnlockWidgetProvider.class, R.layout.widget_unlock);
        widgets.getViewFor(id).performClick();
        deliverStarted("WIDGET_UNLOCK");
        waitUntil("unlock result", () -> AutoLockForegroundService.sLastKnownLock == VehicleStatus.LockState.UNLOCKED
                && !storage.isUiBusy("UNLOCK"));
        assertFalse(car.locked);
        assertEquals(app.getString(R.string.toast_unlock_success),
                AutoLockForegroundService.getCurrentState().lastApiCallResult);
    }

    @Test
    public void lockRefusedWithTheTrunkOpenIsTriedAgainFromItsAlert() throws Exception {
        car.locked = false;
        car.trunkOpen = true;
        command("WIDGET_LOCK", "home_widget");
        // The title the app gives a lock refused because a door is open; the open trunk leads to
        // it here.
        String refused = FailureAlertText.title(false, FailureAlertText.Cause.DOOR_OPEN);
        waitUntil("refusal alert", () -> notice(refused) != null);
        // The alert's first action is its retry button.
        Notification.Action retry = notice(refused).actions[0];
        assertEquals("다시 시도", retry.title.toString());

        // Closed before the retry, so the second attempt succeeds.
        car.trunkOpen = false;
        retry.actionIntent.send();
        deliverStarted("WIDGET_LOCK");
        // A progress notice is shown while the retry runs and removed when it ends.
        assertNotNull("progress shown", notice("잠금 다시 시도"));
        waitUntil("locked on the retry", () -> car.locked && !storage.isUiBusy("LOCK"));
        assertNull("progress gone", notice("잠금 다시 시도"));
    }
}
