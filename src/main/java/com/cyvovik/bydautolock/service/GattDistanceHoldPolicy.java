package com.cyvovik.bydautolock.service;

/**
 * Stable distance policy used after a successful BYD GATT session.  RSSI is a BLE-link quality
 * signal, not a calibrated distance meter.
 */
public final class GattDistanceHoldPolicy {

    /**
     * Maximum duration to keep holding the BYD GATT session while a departure disconnect is
     * deferred.
     */
    public static final long PENDING_DEPARTURE_HOLD_MAX_MS = 10_000L;

    private GattDistanceHoldPolicy() {}

    public static boolean departing(boolean parked, Double rssi, int dropRssi) {
        // Parked counts as departing whatever the RSSI; a null RSSI alone never does. With
        // dropRssi -85, -85 departs and -84 does not.
        return parked || (rssi != null && rssi <= dropRssi);
    }

    /**
     * Defers only while the candidate event is at most {@code maxMs} old, so the hold always
     * expires; a negative age or a non-positive cap never defers.
     */
    public static boolean deferForCandidate(boolean candidateEnabled, long eventAgeMs, long maxMs) {
        return candidateEnabled && eventAgeMs >= 0 && maxMs > 0 && eventAgeMs <= maxMs;
    }

    /**
     * Deprecated; see {@link #deferForCandidate}.
     */
    @Deprecated
    public static boolean deferForPendingDeparture(long detectedMs, long nowMs, long maxMs) {
        if (detectedMs <= 0 || nowMs < detectedMs || maxMs <= 0) {
            return false;
        }
        // With detected 1_000 and max 10_000, a now of 11_000 still defers and 11_001 does not.
        return nowMs - detectedMs <= maxMs;
    }

    /**
     * Age (ms) of a pending-departure verdict, or -1 when none was detected (or the timestamp lies
     * in the future).
     */
    public static long pendingDepartureAgeMs(long detectedMs, long nowMs) {
        // Zero or negative means nothing was detected, which gives -1, the same as a future
        // timestamp.
        if (detectedMs <= 0 || nowMs < detectedMs) {
            return -1L;
        }
        return nowMs - detectedMs;
    }
}
