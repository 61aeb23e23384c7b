/*
 * Checks three StorageManager rules. Busy kinds match as whole tokens. The climate belief tells
 * "unset" apart from false. A manual BLE MAC pick gives way to a MAC whose source is the server.
 * Each test builds its own StorageManager on the Robolectric application.
 */
package com.cyvovik.bydautolock.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules StorageManager holds beyond plain values. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    @Test
    public void busyKindsMatchWholeTokens() {
        StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication());
        storage.setUiBusy("UNLOCK", true);
        storage.setUiBusy("AC", true);
        assertTrue(storage.isUiBusy("UNLOCK"));
        // LOCK is a substring of UNLOCK, so false here shows that matching is by whole token, not
        // by substring.
        assertFalse(storage.isUiBusy("LOCK"));
        storage.setUiBusy("UNLOCK", false);
        assertFalse(storage.isUiBusy("UNLOCK"));
        // Clearing UNLOCK leaves AC set, so one kind is removed without touching the others.
        assertTrue(storage.isUiBusy("AC"));
        // A null busy list matches no kind and does not throw.
        assertFalse(StorageManager.busyContains(null, "LOCK"));
    }

    @Test
    public void climateBeliefHasThreeStates() {
        StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication());
        // A belief that was never set reads as null, which is distinct from Boolean.FALSE.
        assertNull(storage.getUiClimateBelief());
        storage.setUiClimateBelief(false);
        assertEquals(Boolean.FALSE, storage.getUiClimateBelief());
        storage.setUiClimateBelief(true);
        assertEquals(Boolean.TRUE, storage.getUiClimateBelief());
        storage.setUiClimateBelief(null);
        assertNull(storage.getUiClimateBelief());
        assertEquals("", storage.getCarModel());
    }

    @Test
    public void manualPickYieldsToServerMac() {
        StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication());
        storage.commitManualBleMac("11:22:33:44:55:66", "car");
        assertEquals("11:22:33:44:55:66", storage.getDeviceMac());
        // A pick just committed with source "car" may still be replaced by a different manual
        // pick.
        assertTrue(StorageManager.manualPickMayOverwrite(
                storage.getBleMacAddress(), storage.getBleMacSource(), "66:55:44:33:22:11"));
        // Once the stored MAC's source is "server", a manual pick of another MAC is refused.
        assertFalse(StorageManager.manualPickMayOverwrite("11:22:33:44:55:66", "server", "66:55:44:33:22:11"));
    }
}
