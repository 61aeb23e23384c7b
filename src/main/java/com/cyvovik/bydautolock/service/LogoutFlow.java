package com.cyvovik.bydautolock.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.storage.StorageManager;

/**
 * Logout as one flow: wipes credentials, drops the service handles, clears the
 * vehicle-bound state and notifications.
 */
public final class LogoutFlow {

    private LogoutFlow() {
    }

    /** Clears the in-memory vehicle observation mirror held by the service. */
    public static void clearVehicleMirror() {
        // Each field returns to its empty value, so nothing observed before logout reads as
        // current.
        AutoLockForegroundService.sLastKnownLock = VehicleStatus.LockState.UNKNOWN;
        AutoLockForegroundService.sLastKnownStatusMs = 0L;
        AutoLockForegroundService.sLastDoorFactMs = 0L;
        AutoLockForegroundService.sLastKnownBattery = 0;
        AutoLockForegroundService.sLastKnownClimate = false;
        AutoLockForegroundService.sRecentControlViaBle = false;
    }

    /**
     * The logout. Order: credentials first, then the service handles, then the
     * vehicle mirror, the service logout command, vehicle-bound prefs and finally
     * the notifications.
     */
    public static void perform(Context context, StorageManager storageManager) {
        LogManager.log("AutoLockService", "OBS|LOGOUT|BEGIN");
        // Credentials go first, so the rest of the flow runs with nothing stored to log back in
        // with.
        storageManager.logout();
        BydServiceHolder.clear();
        clearVehicleMirror();
        // startForegroundService can throw when the app may not start a foreground service.
        // Throwable is caught so prefs and notifications are still cleared.
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, AutoLockForegroundService.class)
                            .setAction("com.cyvovik.bydautolock.action.LOGOUT"));
        } catch (Throwable t) {
            // Best effort; logout continues without the service command.
        }
        // This call is not guarded. An exception here ends the flow before notifications are
        // cancelled.
        AutoLockForegroundService.clearVehicleBoundPrefs(context);
        try {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // cancelAll removes every notification this app posted, including the service's
                // own.
                manager.cancelAll();
            }
        } catch (Throwable ignored) {
            // Best effort.
        }
        LogManager.log("AutoLockService", "OBS|LOGOUT|DONE");
    }

    /**
     * For credential lockout codes 5011 and 5005: performs the logout and stores
     * the lockout code. Returns whether that happened.
     */
    public static boolean performCredentialLockout(Context context,
                                                    StorageManager storageManager,
                                                    int errorCode, String reason) {
        // Any other code, or a null context or storage, leaves credentials untouched and returns
        // false.
        if (context == null || storageManager == null
                || (errorCode != 5011 && errorCode != 5005)) {
            return false;
        }
        LogManager.log("AutoLockService",
                "OBS|CREDENTIAL_LOCKOUT|code=" + errorCode + "|why=" + reason);
        perform(context, storageManager);
        storageManager.setCredentialLockoutCode(errorCode);
        return true;
    }

}
