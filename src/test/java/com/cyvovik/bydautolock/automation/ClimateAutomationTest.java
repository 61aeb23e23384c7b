/*
 * Uses the approach sequence of AutomationTestBase with auto climate on unlock enabled and an
 * audio Bluetooth device stored. It then checks the two departure outcomes. With auto-off on lock
 * set, climate turns off after the lock. Without it, climate stays on and a prompt appears whose
 * second action turns it off.
 */
package com.cyvovik.bydautolock.automation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.cyvovik.bydautolock.service.AutoLockForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Auto climate after an approach unlock (the car's audio Bluetooth registered), turned off after
 * leaving, or left on with the engine-off prompt whose action stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClimateAutomationTest extends AutomationTestBase {

    @Before
    public void autoClimate() {
        storage.setAutoAcOnUnlock(true);
        storage.setAudioBtMac(AUDIO_MAC);
        storage.setAudioBtName("BYD AUTO");
    }

    /**
     * Shared opening: the same rising samples and steps as the approach test. It waits until the
     * car is unlocked, climate is on, the service's static climate flag is set and no AC command
     * is busy. Sixteen seconds of near samples at -58 follow.
     */
    private void approachUnlocksAndStartsClimate() throws Exception {
        startMonitoring();
        firstSample(-90);
        for (int rssi = -80; rssi <= -56; rssi += 6) advertise(rssi);
        walk(6);
        waitUntil("unlock, then climate on", () -> !car.locked && car.climateOn
                && AutoLockForegroundService.sLastKnownClimate && !storage.isUiBusy("AC"));
        advertise(-58, 16);
    }

    @Test
    public void climateStartsAfterApproachUnlockAndStopsAfterLeaving() throws Exception {
        storage.setAutoAcOffOnLock(true);
        approachUnlocksAndStartsClimate();
        advertise(-98, 20);
        waitUntil("departure lock", () -> car.locked && !storage.isUiBusy("LOCK"));
        advertise(-98, 10);
        waitUntil("climate off", () -> !car.climateOn);
    }

    @Test
    public void leftRunningPromptActionStopsTheClimate() throws Exception {
        approachUnlocksAndStartsClimate();
        advertise(-98, 20);
        waitUntil("departure lock", () -> car.locked && !storage.isUiBusy("LOCK"));
        // A one-element array lets the lambda hand back the notification it found, because a
        // lambda can capture only effectively final locals.
        Notification[] prompt = new Notification[1];
        waitUntil("engine-off prompt", () -> (prompt[0] = notice("차가 켜진 채로 멀어졌어요")) != null);
        assertTrue(car.climateOn);
        assertNotNull(prompt[0].actions);
        // Takes the intent saved in the prompt's second action and delivers it to the service as a
        // tap would.
        deliver(shadowOf(prompt[0].actions[1].actionIntent).getSavedIntent());
        waitUntil("climate off", () -> !car.climateOn);
        assertFalse(car.climateOn);
    }
}
