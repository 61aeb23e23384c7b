/*
 * Alarm receiver that, for the periodic status action only, reads whether the service is enabled,
 * logs the alarm with that flag, and when enabled starts the foreground service with the same
 * action through ServiceStartGuard.
 */
package com.cyvovik.bydautolock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

public final class PeriodicStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action returns before storage is read, so unrelated
        // broadcasts neither log nor start the service.
        if (intent == null || !"com.cyvovik.bydautolock.action.PERIODIC_STATUS".equals(intent.getAction())) {
            return;
        }
        boolean svcEnabled = new StorageManager(context).isServiceEnabled();
        LogManager.log("AutoLockService", "OBS|PERIODIC_STATUS|ALARM_RECEIVED|svcEnabled=" + svcEnabled);
        if (svcEnabled) {
            ServiceStartGuard.start(
                    context,
                    new Intent(context, AutoLockForegroundService.class)
                            .setAction("com.cyvovik.bydautolock.action.PERIODIC_STATUS"),
                    "PERIODIC_STATUS");
        }
    }
}
