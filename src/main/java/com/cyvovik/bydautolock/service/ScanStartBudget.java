package com.cyvovik.bydautolock.service;

import android.os.Build;

/**
 * Ledger of scan starts: at most five started scans per rolling
 * 30-second window are counted.
 */
final class ScanStartBudget {

    static final int PLATFORM_MAX_STARTS = 5;
    static final long PLATFORM_WINDOW_MS = 30_000L;

    /**
     * This is a ring of the last five starts; each record overwrites the oldest slot, and a zero
     * slot counts as empty.
     */
    private final long[] startsElapsed = new long[PLATFORM_MAX_STARTS];
    private int next;

    synchronized void record(long elapsedMs) {
        startsElapsed[next] = elapsedMs;
        next = (next + 1) % PLATFORM_MAX_STARTS;
    }

    synchronized int countWithin(long nowMs) {
        int count = 0;
        for (long started : startsElapsed) {
            // Starts stamped at 0 or below are never counted. A start exactly 30000 ms old has
            // already left the window.
            if (started > 0L && nowMs - started < PLATFORM_WINDOW_MS) count++;
        }
        return count;
    }

    /**
     * Elapsed time at which the caller may retry, or -1 when a start is
     * currently available.
     */
    synchronized long retryAtIfSaturated(long nowMs) {
        int valid = 0;
        long oldest = Long.MAX_VALUE;
        for (long started : startsElapsed) {
            if (started <= 0L || nowMs - started >= PLATFORM_WINDOW_MS) continue;
            valid++;
            oldest = Math.min(oldest, started);
        }
        // Fewer than five live starts leaves one free.
        if (valid < PLATFORM_MAX_STARTS) return -1L;
        // For example, with starts at 1000..5000 and now 20000, retry at 31000, when the oldest
        // leaves the window.
        return oldest + PLATFORM_WINDOW_MS;
    }

    /** Whether the platform level silently rejects excess starts. */
    static boolean silentRejectPlatform(int sdkInt) {
        return sdkInt < Build.VERSION_CODES.TIRAMISU;
    }
}
