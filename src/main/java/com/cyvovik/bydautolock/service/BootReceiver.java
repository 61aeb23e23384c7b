/*
 * Restarts the foreground service after the device boots or this app's package is replaced, and
 * only when the stored setting says the service is enabled; any other broadcast is ignored.
 */
package com.cyvovik.bydautolock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

/** Brings an enabled service back after a reboot or an app update. */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither broadcast, so the receiver
        // returns at once.
        String action = intent != null ? intent.getAction() : null;
        boolean packageReplaced = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        if (!packageReplaced && !Intent.ACTION_BOOT_COMPLETED.equals(action)) return;
        boolean svcEnabled = new StorageManager(context).isServiceEnabled();
        // The origin records which of the two broadcasts caused the start. It is logged even when
        // the service stays off.
        String origin = ServiceStartGuard.lifecycleOrigin(packageReplaced);
        LogManager.log("AutoLockService", "OBS|SVC|LIFECYCLE|origin=" + origin + "|svcEnabled=" + svcEnabled);
        if (svcEnabled) {
            ServiceStartGuard.start(context,
                    new Intent(context, AutoLockForegroundService.class), origin);
        }
    }
}
