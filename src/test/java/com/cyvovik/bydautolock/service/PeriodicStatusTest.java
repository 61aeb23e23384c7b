/*
 * Starts the service, takes the alarm it armed and fires it, then hands the resulting
 * PERIODIC_STATUS start back to the service. The test waits until the car's battery and lock
 * values reach the service's static fields and the ongoing notification's status line, then checks
 * that another alarm is armed.
 */
package com.cyvovik.bydautolock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.model.VehicleStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The service arms the status alarm; when it goes off the car's status reaches mirror and notification. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicStatusTest extends ServiceTestBase {

    @Test
    public void alarmRefreshesStatus() throws Exception {
        car.locked = true;
        // A battery level that is easy to recognise in the static field and in the status line.
        car.battery = 67;
        deliver(new Intent(app, AutoLockForegroundService.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm the service armed when it started; without one the test stops here.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Firing the alarm only records a service start; deliverStarted takes it and hands it to
        // the service.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        deliverStarted("PERIODIC_STATUS");
        waitUntil("status read", () -> AutoLockForegroundService.sLastKnownBattery == 67);
        assertEquals(VehicleStatus.LockState.LOCKED, AutoLockForegroundService.sLastKnownLock);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification's status line, read back from its applied views.
        TextView line = shadowOf(nm).getNotification(48545).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.notif_status_line);
        // The line starts with the locked label and shows the battery as 67%.
        assertTrue(line.getText().toString(), line.getText().toString().startsWith("잠김"));
        assertTrue(line.getText().toString(), line.getText().toString().contains("67%"));
        // The next read is armed again.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
