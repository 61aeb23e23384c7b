package com.cyvovik.bydautolock.service;

/** Gate for whether held RSSI is fresh enough to publish to the approach UI. */
public final class ApproachRssiObservability {
    public static final long FRESH_MS = 30_000L;

    private ApproachRssiObservability() {}

    public static boolean observable(boolean near, long lastAcceptedRssiMs, long nowMs) {
        return observable(near, lastAcceptedRssiMs, nowMs, FRESH_MS);
    }

    /**
     * Rejects not near, a timestamp never set (≤ 0) and a timestamp ahead of nowMs. An age of
     * exactly freshMs still counts, so a reading 30000 ms old passes with the default.
     */
    public static boolean observable(boolean near, long lastAcceptedRssiMs,
                                     long nowMs, long freshMs) {
        if (!near) return false;
        if (lastAcceptedRssiMs <= 0L) return false;
        if (nowMs < lastAcceptedRssiMs) return false;
        return nowMs - lastAcceptedRssiMs <= freshMs;
    }
}
