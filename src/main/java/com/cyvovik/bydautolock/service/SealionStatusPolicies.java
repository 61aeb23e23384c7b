package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.model.VehicleStatus;

/**
 * Pure status policies; no Android, IO or monitor state lives here.
 */
public final class SealionStatusPolicies {

    public static final int EFFECT_UNKNOWN_REFRESH_MAX_PER_FENCE = 3;
    public static final long UNKNOWN_LOCK_CLOSED_MIN_SPAN_MS = 60_000L;
    public static final int UNKNOWN_LOCK_CLOSED_MIN_OBSERVATIONS = 2;

    private SealionStatusPolicies() {}

    /** Install setups reset the refresh budget. */
    public static boolean resetsEffectUnknownRefreshBudget(String setupReason) {
        // The match is case-sensitive on the prefix "INSTALL|", and null never resets the budget.
        return setupReason != null && setupReason.startsWith("INSTALL|");
    }

    /**
     * Adopt the service-side mirror only when it is non-UNKNOWN, has a
     * time and is no newer than the fact.
     */
    public static boolean adoptServiceMirror(long mirrorAtMs, long factAtMs,
                                             VehicleStatus.LockState mirrorLock) {
        // A mirror stamped at the same instant as the fact is adopted; a mirror newer than the
        // fact, or with no time, is not.
        return mirrorLock != null
                && mirrorLock != VehicleStatus.LockState.UNKNOWN
                && mirrorAtMs > 0L
                && factAtMs >= mirrorAtMs;
    }

    /**
     * An UNKNOWN lock with closed openings releases the latch after enough
     * observations spanning at least the minimum time.
     */
    public static boolean unknownLockClosedReleasesLatch(int observations,
                                                         long firstClosedAtMs,
                                                         long nowMs) {
        // Both conditions are needed: at least two observations, and a span of at least 60000 ms
        // from a first close after 0. For example, first closed at 100000 and now 160000 passes.
        return observations >= UNKNOWN_LOCK_CLOSED_MIN_OBSERVATIONS
                && firstClosedAtMs > 0L
                && nowMs >= firstClosedAtMs
                && nowMs - firstClosedAtMs >= UNKNOWN_LOCK_CLOSED_MIN_SPAN_MS;
    }

    /** Refresh quota per fence. */
    public static boolean allowEffectUnknownRefresh(int fenceScopedIssued) {
        // With a quota of 3, issued counts 0, 1 and 2 are allowed and the fourth refresh is
        // refused.
        return fenceScopedIssued < EFFECT_UNKNOWN_REFRESH_MAX_PER_FENCE;
    }
}
