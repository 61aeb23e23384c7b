/*
 * Starts the service with a plain intent so it posts its ongoing notification. It then clicks each
 * of that notification's buttons in turn and waits for the car to reach the matching state. The
 * order builds on the car's state: it starts locked, so unlock comes first, then lock, the climate
 * toggle and the trunk toggle.
 */
package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.cyvovik.bydautolock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each button of the ongoing notification starts its command, which reaches the car. */
@RunWith(RobolectricTestRunner.class)
public class NotificationButtonsTest extends ServiceTestBase {

    @Test
    public void buttonsSendTheirCommands() throws Exception {
        car.locked = true;
        // A start without an action, which posts the ongoing notification that tap reads.
        deliver(new Intent(app, AutoLockForegroundService.class));

        tap(R.id.btn_unlock, "WIDGET_UNLOCK");
        waitUntil("unlocked", () -> !car.locked && !storage.isUiBusy("UNLOCK"));
        tap(R.id.btn_lock, "WIDGET_LOCK");
        waitUntil("locked", () -> car.locked && !storage.isUiBusy("LOCK"));
        tap(R.id.btn_ac, "WIDGET_AC_TOGGLE");
        waitUntil("climate on", () -> car.climateOn && !storage.isUiBusy("AC"));
        tap(R.id.btn_trunk, "TRUNK_TOGGLE");
        waitUntil("trunk open", () -> car.trunkOpen && !storage.isUiBusy("TRUNK"));
        assertTrue(storage.getUiClimateBelief());
        assertFalse(AutoLockForegroundService.lockCmdInFlight);
    }

    private void tap(int button, String action) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Applies the notification's remote views, posted under id 48545, into a throwaway
        // FrameLayout. This gives real views, and a click on one fires its pending intent.
        shadowOf(nm).getNotification(48545).contentView.apply(app, new FrameLayout(app))
                .findViewById(button).performClick();
        deliverStarted(action);
    }
}
