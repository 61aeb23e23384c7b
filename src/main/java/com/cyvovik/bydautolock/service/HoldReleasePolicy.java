package com.cyvovik.bydautolock.service;

/**
 * Pure decision logic for when an active parked-hold GATT session should be
 * released.  Kept free of Android framework types so it is directly unit-testable.
 *
 * Release triggers (any one is sufficient):
 *   1. cabinOccupied && hasActiveSession.
 *   2. currentRssi != null && currentRssi <= distanceReleaseRssi && departureSinceMs > 0 &&
 *      now - departureSinceMs >= distanceReleaseHoldMs — BLE has stayed at or below the
 *      release threshold for the hold window.
 *   3. !hasActiveSession && activeHoldEnabled && latestAdvSeenAtMs > 0 &&
 *      now - latestAdvSeenAtMs >= advSeenMissHoldMs — BLE advertisement has
 *      been absent for the miss window (also gated by lastActionMs, see below).
 */
public final class HoldReleasePolicy {

    public enum Decision {
        HOLD,
        RELEASE_OCCUPIED,
        RELEASE_DEPARTED,
        RELEASE_IDLE
    }

    private HoldReleasePolicy() {}

    public static Decision decide(
            boolean hasActiveSession,
            boolean cabinOccupied,
            Double currentRssi,
            int distanceReleaseRssi,
            long departureSinceMs,
            long now,
            long distanceReleaseHoldMs,
            boolean activeHoldEnabled,
            long latestAdvSeenAtMs,
            long advSeenMissHoldMs) {
        return decide(
                hasActiveSession,
                cabinOccupied,
                currentRssi,
                distanceReleaseRssi,
                departureSinceMs,
                now,
                distanceReleaseHoldMs,
                activeHoldEnabled,
                latestAdvSeenAtMs,
                advSeenMissHoldMs,
                0L);
    }

    // The idle release also waits a full advSeenMissHoldMs window after lastActionMs;
    // pass 0 to skip that guard.
    public static Decision decide(
            boolean hasActiveSession,
            boolean cabinOccupied,
            Double currentRssi,
            int distanceReleaseRssi,
            long departureSinceMs,
            long now,
            long distanceReleaseHoldMs,
            boolean activeHoldEnabled,
            long latestAdvSeenAtMs,
            long advSeenMissHoldMs,
            long lastActionMs) {

        // Occupancy takes precedence over every other trigger.
        if (cabinOccupied && hasActiveSession) {
            return Decision.RELEASE_OCCUPIED;
        }
        // A distance release applies whether or not a session is active. A departureSinceMs of 0
        // means no departure window has started.
        if (currentRssi != null && currentRssi <= distanceReleaseRssi) {
            if (departureSinceMs > 0L
                    && now - departureSinceMs >= distanceReleaseHoldMs) {
                return Decision.RELEASE_DEPARTED;
            }
        }
        // With a miss hold of 30_000 and a last action at 100_000, idle release cannot happen
        // before 130_000, however long ago the advertisements stopped.
        boolean idleTimedOut =
                lastActionMs <= 0L || now - lastActionMs >= advSeenMissHoldMs;
        // An idle release happens only when there is no active session.
        if (!hasActiveSession
                && idleTimedOut
                && activeHoldEnabled
                && latestAdvSeenAtMs > 0
                && now - latestAdvSeenAtMs >= advSeenMissHoldMs) {
            return Decision.RELEASE_IDLE;
        }
        return Decision.HOLD;
    }
}
