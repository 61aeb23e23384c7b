/*
 * Checks key, active session, occupancy, cooldown, rate limit, RSSI presence, advertisement
 * freshness and signal strength in that fixed order, and returns the first reason to skip, or
 * CONNECT. A strong, fresh advertisement can bypass the cooldown. When weak reacquire is allowed,
 * the strength bar drops by the same relief margin. The shorter overload never allows weak
 * reacquire.
 */
package com.cyvovik.bydautolock.service;

/**
 * Pure decision logic for whether to open a BYD GATT session to hold the
 * parked state while the owner remains in Bluetooth range.
 *
 * No Android — this is plain boolean logic so it is fully unit-testable.
 */
public final class HoldConnectPolicy {

    /**
     * With a trigger of -70, an RSSI of -65 or stronger bypasses the cooldown, and a weak
     * reacquire may connect down to -75.
     */
    static final int REACQUIRE_ARM_RELIEF_DB = 5;

    public enum Decision {
        CONNECT,
        SKIP_NO_KEY,
        SKIP_ALREADY_ACTIVE,
        SKIP_OCCUPIED,
        SKIP_COOLDOWN,
        SKIP_RATE_LIMITED,
        SKIP_NO_RSSI,
        SKIP_STALE_ADV,
        SKIP_WEAK
    }

    private HoldConnectPolicy() {}

    public static Decision decide(
            boolean hasKey,
            Double latestRssi,
            int triggerRssi,
            boolean cabinOccupied,
            boolean carScanRunning,
            boolean activeSessionExists,
            long lastAttemptAtMs,
            long now,
            long minConnectIntervalMs,
            long latestAdvSeenAtMs,
            long advFreshnessMs,
            long nextAllowedAttemptAtMs) {
        return decide(
                hasKey,
                latestRssi,
                triggerRssi,
                cabinOccupied,
                carScanRunning,
                activeSessionExists,
                lastAttemptAtMs,
                now,
                minConnectIntervalMs,
                latestAdvSeenAtMs,
                advFreshnessMs,
                nextAllowedAttemptAtMs,
                false);
    }

    public static Decision decide(
            boolean hasKey,
            Double latestRssi,
            int triggerRssi,
            boolean cabinOccupied,
            boolean carScanRunning,
            boolean activeSessionExists,
            long lastAttemptAtMs,
            long now,
            long minConnectIntervalMs,
            long latestAdvSeenAtMs,
            long advFreshnessMs,
            long nextAllowedAttemptAtMs,
            boolean weakReacquireAllowed) {

        if (!hasKey) {
            return Decision.SKIP_NO_KEY;
        }
        if (activeSessionExists) {
            return Decision.SKIP_ALREADY_ACTIVE;
        }
        // Occupancy blocks the connect only while the car scan is running.
        if (carScanRunning && cabinOccupied) {
            return Decision.SKIP_OCCUPIED;
        }
        // A fresh advertisement at least REACQUIRE_ARM_RELIEF_DB above the trigger
        // bypasses an active cooldown.
        boolean reacquireCloseEnough = latestRssi != null
                && latestAdvSeenAtMs > 0
                && now - latestAdvSeenAtMs <= advFreshnessMs
                && latestRssi >= triggerRssi + REACQUIRE_ARM_RELIEF_DB;
        // A nextAllowedAttemptAtMs of 0 or in the past means no cooldown; a bypass still has to
        // pass the rate limit below.
        if (now < nextAllowedAttemptAtMs && !reacquireCloseEnough) {
            return Decision.SKIP_COOLDOWN;
        }
        // A lastAttemptAtMs of 0 means there was no earlier attempt, so the rate limit is skipped.
        if (lastAttemptAtMs > 0 && now - lastAttemptAtMs < minConnectIntervalMs) {
            return Decision.SKIP_RATE_LIMITED;
        }
        if (latestRssi == null) {
            return Decision.SKIP_NO_RSSI;
        }
        // Example with freshness 5000 and now 20000: an advertisement seen at 15000 is fresh, and
        // one seen at 14999 is stale.
        if (latestAdvSeenAtMs <= 0 || now - latestAdvSeenAtMs > advFreshnessMs) {
            return Decision.SKIP_STALE_ADV;
        }
        if (latestRssi >= triggerRssi) {
            return Decision.CONNECT;
        }
        // Example: with a trigger of -70, an RSSI of -73 connects only when weak reacquire is
        // allowed, and -76 always gives SKIP_WEAK.
        if (weakReacquireAllowed
                && latestRssi >= triggerRssi - REACQUIRE_ARM_RELIEF_DB) {
            return Decision.CONNECT;
        }
        return Decision.SKIP_WEAK;
    }
}
