package com.cyvovik.bydautolock.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The branches behind a silent car: signal loss versus departure, the grace delay, drive misfire. */
@RunWith(RobolectricTestRunner.class)
public class SignalLossBranchesTest extends AutomationTestBase {

    /** Near the car, unlocked; then the signal weakens past the lock threshold. */
    private void nearThenWeakening(boolean walking) throws Exception {
        advertise(-95, walking ? 2 : 4);
        if (walking) walk(6);
        advertise(-95, walking ? 2 : 0);
    }

    @Test
    public void lossNearTheCarKeepsItOpenLossAfterWeakeningLocks() throws Exception {
        car.locked = false;
        startMonitoring();
        firstSample(-60);
        advertise(-60, 2);
        idle(30_000);
        assertFalse("a strong signal that stops is not a departure", car.locked);

        advertise(-60, 2);
        nearThenWeakening(false);
        // The departure grace is 2 s plus one scan cycle, then the 10 s absence dwell runs.
        idle(15_500);
        assertFalse("not before grace and dwell", car.locked);
        waitUntil("lock after the weak loss", () -> car.locked);
        assertEquals(1, car.commandsApplied);
    }

    @Test
    public void carLockedNearbyHoldsTheSignalForTheNormalGrace() throws Exception {
        startMonitoring();
        firstSample(-60);
        advertise(-60, 2);
        idle(100_000);
        int requests = cloud.requestCount();
        advertise(-60);
        idle(2_000);
        assertEquals("within the 120 s grace the car was never lost", requests, cloud.requestCount());
        idle(125_000);
        advertise(-60);
        waitUntil("a reacquired car is read again", () -> cloud.requestCount() > requests);
    }

    @Test
    public void silenceAfterADriveWithoutStepsIsNoDeparture() throws Exception {
        departAfterDrive(false);
        idle(30_000);
        assertFalse(car.locked);
    }

    @Test
    public void silenceAfterADriveWithStepsAwayLocks() throws Exception {
        departAfterDrive(true);
        idle(16_500);
        waitUntil("lock after walking away", () -> car.locked);
    }

    /** The status read near the car shows it moving (drive latched), then it parks. */
    private void departAfterDrive(boolean walking) throws Exception {
        car.locked = false;
        car.speed = 20;
        startMonitoring();
        firstSample(-60);
        car.speed = 0;
        advertise(-60, 35);
        nearThenWeakening(walking);
    }
}
