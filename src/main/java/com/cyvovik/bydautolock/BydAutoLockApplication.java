package com.cyvovik.bydautolock;

import android.app.Application;

import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

/**
 * Holds the StorageManager the activities share. Other components build their own; all of them
 * read the same prefs file, so they see the same values.
 */
public class BydAutoLockApplication extends Application {
    private StorageManager storageManager;

    @Override
    public void onCreate() {
        super.onCreate();
        storageManager = new StorageManager(this);
        // Until this runs, LogManager writes to logcat only.
        LogManager.init(this);
        // After a process restart the vehicle-cloud client is rebuilt from the stored sign-in.
        BydServiceHolder.restore(storageManager);
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }
}
