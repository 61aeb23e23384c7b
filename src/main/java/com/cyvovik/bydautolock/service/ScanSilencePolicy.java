package com.cyvovik.bydautolock.service;

import android.bluetooth.le.ScanSettings;

/**
 * Pure policy helpers for the next Android scanner cycle.
 */
final class ScanSilencePolicy {
    /** Scan cycle lengths per scan mode. */
    static final long LOW_LATENCY_INTERVAL_MS = 4096L;
    static final long BALANCED_INTERVAL_MS = 4096L;
    static final long LOW_POWER_INTERVAL_MS = 5120L;

    private ScanSilencePolicy() {}

    /**
     * True when at least one cycle has passed since the later of the
     * previous capture and the start of the active window.
     */
    static boolean silentCycleBeforeCapture(boolean deviceCapable, long previousCaptureMs,
                                            long activeWindowStartedMs, long nowMs, long cycleMs) {
        // With no previous capture there is no cycle to measure, so the result is false.
        if (!deviceCapable || previousCaptureMs <= 0L) return false;
        // For example, previous 10000, window 12000, now 16096 and cycle 4096 give 16096 - 12000 =
        // 4096 >= 4096, so this returns true.
        long activeStartMs = Math.max(previousCaptureMs, activeWindowStartedMs);
        return nowMs - activeStartMs >= cycleMs;
    }

    static long cycleMs(int scanMode) {
        // Every other mode, including opportunistic, gets the 5120 ms cycle.
        return (scanMode == ScanSettings.SCAN_MODE_LOW_LATENCY
                || scanMode == ScanSettings.SCAN_MODE_BALANCED)
                ? LOW_LATENCY_INTERVAL_MS
                : LOW_POWER_INTERVAL_MS;
    }
}
