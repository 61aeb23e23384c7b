/*
 * Checks two outputs of the running service. For shake to lock, alternating accelerometer readings
 * lock the car once and leave a 0/60 ms vibration pattern. For the home screen's live card, the
 * raw RSSI and near or far label follow the latest advertising samples.
 */
package com.cyvovik.bydautolock.automation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.widget.TextView;

import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

/** Shake to lock with its buzz, and the home's live card showing the car's advertising. */
@RunWith(RobolectricTestRunner.class)
public class ShakeAndLiveCardTest extends AutomationTestBase {

    @Test
    public void shakeLocks() throws Exception {
        car.locked = false;
        storage.setShakeToLock(true);
        startMonitoring();
        for (int i = 0; i < 8; i++) {
            // Z alternates between a 25 spike and resting gravity of 9.81. That gives four spikes
            // over eight readings, 200 ms apart.
            float z = i % 2 == 0 ? 25f : 9.81f;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0f, 0f, z}).build(), accelerometer);
            idle(200);
        }
        waitUntil("shake lock", () -> car.locked);
        assertEquals(1, car.commandsApplied);
        // The short buzz that tells the shake was taken.
        assertArrayEquals(new long[]{0L, 60L}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
    }

    @Test
    public void liveCardShowsTheSamplesRssiAndProximity() throws Exception {
        // The home screen is opened before monitoring starts, so the card is live when samples
        // arrive. The finally block closes it even when a wait fails.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            startMonitoring();
            firstSample(-60);
            advertise(-60, 2);
            TextView raw = home.get().findViewById(R.id.tv_raw_rssi);
            TextView proximity = home.get().findViewById(R.id.tv_proximity_state);
            waitUntil("near on the card", () -> raw.getText().toString().contains("-60")
                    && "가까워짐".contentEquals(proximity.getText()));
            // Ten far samples at -98 must change both the number and the label.
            advertise(-98, 10);
            waitUntil("far on the card", () -> raw.getText().toString().contains("-98")
                    && "멀어짐".contentEquals(proximity.getText()));
        } finally {
            home.pause().stop().destroy();
        }
    }
}
