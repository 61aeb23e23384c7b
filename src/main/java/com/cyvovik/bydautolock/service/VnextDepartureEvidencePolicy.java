package com.cyvovik.bydautolock.service;

/**
 * Decide if there is CURRENT far evidence sufficient to confirm an occupied
 * departure. It is deliberately pure: no Android/car SDK types.
 *
 * Evidence counts only when automation is enabled, the session has started and
 * the automation session matches the lock session. Any of three signals then
 * suffices: a recent far mark, a last far mark, or a fresh filtered RSSI at or
 * below the far threshold, all observed within the current session.
 */
final class VnextDepartureEvidencePolicy {

    private VnextDepartureEvidencePolicy() {
    }

    static boolean hasCurrent(
            boolean automationEnabled,
            long nowMs,
            long sessionStartedAt,
            long automationSessionId,
            long lockSessionId,
            long recentFarAtMs,
            long recentFarWindowMs,
            long lastFarAtMs,
            long lastFarWindowMs,
            Double filteredRssi,
            long rssiObservedAtMs,
            long rssiFreshMs,
            int farThreshold) {
        // A sessionStartedAt of 0 or less means no session. Mismatched session ids reject evidence
        // from another lock session.
        if (!automationEnabled || sessionStartedAt <= 0L || automationSessionId != lockSessionId) {
            return false;
        }
        boolean recentFar = isRecentFromEdge(recentFarAtMs, sessionStartedAt, nowMs, recentFarWindowMs);
        boolean lastFar = isRecentFromEdge(lastFarAtMs, sessionStartedAt, nowMs, lastFarWindowMs);
        // The threshold is inclusive. Example: with farThreshold -80, -80 and -85 count and -75
        // does not. A null RSSI never counts.
        boolean distance = filteredRssi != null
                && rssiObservedAtMs >= sessionStartedAt
                && rssiObservedAtMs > 0L
                && nowMs >= rssiObservedAtMs
                && nowMs - rssiObservedAtMs <= rssiFreshMs
                && filteredRssi.doubleValue() <= farThreshold;
        return recentFar || lastFar || distance;
    }

    /** A timestamp proves current evidence only if it is inside this session,
     *  already elapsed and within the window. */
    private static boolean isRecentFromEdge(long markedAtMs, long sessionStartedAt, long nowMs, long windowMs) {
        // A negative window never matches. Example: session 1000, mark 5000, window 3000 counts at
        // now=8000 but not at 8001 or before 5000.
        return markedAtMs >= sessionStartedAt
                && nowMs >= markedAtMs
                && windowMs >= 0
                && nowMs - markedAtMs <= windowMs;
    }
}
