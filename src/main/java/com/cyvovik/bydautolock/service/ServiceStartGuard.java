/*
 * Starts a service in the foreground through ContextCompat and reports success as a boolean
 * instead of throwing. A null context or intent, or any Exception from the start call, returns
 * false and logs a line built by failureMessage. safeLog catches every Throwable from LogManager,
 * so the failure path itself cannot throw. lifecycleOrigin supplies an origin label for callers
 * that start the service on boot or after a package replacement.
 */
package com.cyvovik.bydautolock.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.log.LogManager;

public final class ServiceStartGuard {
    public static final String FAILURE_TAG = "OBS|SVC|START_FAILED";

    private ServiceStartGuard() {
    }

    /**
     * Returns true only when startForegroundService returns without throwing.
     */
    public static boolean start(Context appContext, Intent intent, String origin) {
        if (appContext == null || intent == null) {
            safeLog(failureMessage(origin, "NullArgument", null));
            return false;
        }
        try {
            ContextCompat.startForegroundService(appContext, intent);
            return true;
        } catch (Exception e) {
            safeLog(failureMessage(origin, e.getClass().getSimpleName(), e.getMessage()));
            return false;
        }
    }

    public static String lifecycleOrigin(boolean packageReplaced) {
        // Any value other than true maps to BOOT.
        return packageReplaced ? "PACKAGE_REPLACED" : "BOOT";
    }

    /** Pure: observability that a service start FAILED, and WHY — never silent. */
    public static String failureMessage(String origin, String exceptionName, String exceptionMessage) {
        // Example: (null, "IllegalStateException", null) gives
        // "OBS|SVC|START_FAILED|origin=UNKNOWN|ex=IllegalStateException".
        return FAILURE_TAG
                + "|origin=" + (origin != null && !origin.isEmpty() ? origin : "UNKNOWN")
                + "|ex=" + (exceptionName != null && !exceptionName.isEmpty() ? exceptionName : "Unknown")
                + (exceptionMessage != null && !exceptionMessage.isEmpty() ? ":" + exceptionMessage : "");
    }

    private static void safeLog(String message) {
        try {
            LogManager.log("AutoLockService", message);
        } catch (Throwable ignored) {
            // Best-effort: a broken log path must never itself break the failure path.
        }
    }
}
