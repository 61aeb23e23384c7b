/*
 * Runs the foreground service through the scan, step and clock helpers of AutomationTestBase. It
 * checks that an approach sends one unlock and a held departure sends one lock, that an open door
 * blocks the lock and raises a notice, and that master pause blocks both. Each test idles well
 * past the action before counting car.commandsApplied, so a repeated command would show.
 */
package com.cyvovik.bydautolock.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auto-unlock on approach and auto-lock on leaving, each sent to the stand-in's car once. */
@RunWith(RobolectricTestRunner.class)
public class ApproachAndDepartureTest extends AutomationTestBase {

    @Test
    public void risingSamplesWithStepsUnlockOnce() throws Exception {
        startMonitoring();
        firstSample(-90);
        advertise(-90);
        // After the -90 start, the samples climb -80, -74, -68, -62, -56 in 6 dB steps, one second
        // apart. Six steps follow.
        for (int rssi = -80; rssi <= -56; rssi += 6) advertise(rssi);
        walk(6);
        waitUntil("approach unlock", () -> !car.locked && !storage.isUiBusy("UNLOCK"));
        // Staying near and walking again afterwards must not send a second unlock, so the count
        // stays at 1.
        advertise(-56, 3);
        walk(6);
        idle(5_000);
        assertEquals(1, car.commandsApplied);
    }

    @Test
    public void fallingSamplesHeldPastTheDwellLockOnce() throws Exception {
        car.locked = false;
        startMonitoring();
        firstSample(-60);
        advertise(-60, 2);
        // Eight far samples take eight seconds, and the lock must not have happened yet. Twelve
        // more carry the wait past the point where it does.
        advertise(-98, 8);
        assertFalse("not before the dwell", car.locked);
        advertise(-98, 12);
        waitUntil("departure lock", () -> car.locked);
        advertise(-98, 15);
        assertEquals(1, car.commandsApplied);
        assertTrue(car.locked);
    }

    @Test
    public void openDoorStopsTheLockAndWarns() throws Exception {
        car.locked = false;
        car.doors = 1;
        startMonitoring();
        firstSample(-60);
        advertise(-60, 2);
        // With car.doors at 1, the lock is never applied. Forty more seconds of far samples leave
        // the car open with no command counted.
        advertise(-98, 20);
        waitUntil("door-open warning", () -> notice("문이 열려 있어 잠기지 않았어요") != null);
        advertise(-98, 40);
        assertFalse(car.locked);
        assertEquals(0, car.commandsApplied);
    }

    @Test
    public void pausedSendsNothing() throws Exception {
        storage.setMasterPaused(true);
        startMonitoring();
        firstSample(-90);
        for (int rssi = -80; rssi <= -56; rssi += 6) advertise(rssi);
        walk(8);
        advertise(-56, 3);
        advertise(-98, 25);
        idle(5_000);
        assertTrue(car.locked);
        assertEquals(0, car.commandsApplied);
    }
}
