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
        assertTrue(StorageManager.busyContains("UNLOCK,AC", "AC"));
        assertFalse(StorageManager.busyContains("UNLOCK,AC", "LOCK"));
        assertTrue(StorageManager.busyContains("UNLOCK,LOCK", "LOCK"));
        assertFalse(StorageManager.busyContains(null, "LOCK"));
    }

    @Test
    public void freshStorageHasUnknownClimateAndNoCarModel() {
        StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication());
        assertNull(storage.getUiClimateBelief());
        assertEquals("", storage.getCarModel());
    }

    @Test
    public void manualPickYieldsToServerMac() {
        StorageManager storage = new StorageManager(RuntimeEnvironment.getApplication());
        storage.commitManualBleMac("11:22:33:44:55:66", "car");
        assertEquals("11:22:33:44:55:66", storage.getDeviceMac());
        assertTrue(StorageManager.manualPickMayOverwrite(
                storage.getBleMacAddress(), storage.getBleMacSource(), "66:55:44:33:22:11"));
        assertFalse(StorageManager.manualPickMayOverwrite("11:22:33:44:55:66", "server", "66:55:44:33:22:11"));
    }
}
