/*
 * Computes how long to postpone a periodic status run: 0 when scheduledAtMs is unset or in the
 * future, or when elapsed time is within 30000 ms of a full interval.
 */
package com.cyvovik.bydautolock.service;

public final class PeriodicStatusPolicy {

    public static final long EARLY_SLACK_MS = 30_000L;

    private PeriodicStatusPolicy() {
    }

    public static long deferMs(long nowMs, long scheduledAtMs, long intervalMs) {
        if (scheduledAtMs <= 0 || scheduledAtMs > nowMs) {
            return 0L;
        }
        long elapsedMs = nowMs - scheduledAtMs;
        // Example: interval 300000 and elapsed 100000 give 130000 < 300000, so the run defers
        // 200000.
        if (elapsedMs + EARLY_SLACK_MS >= intervalMs) {
            return 0L;
        }
        return intervalMs - elapsedMs;
    }
}
