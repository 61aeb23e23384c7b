package com.cyvovik.bydautolock.service;

/** Maps an Android STEP_DETECTOR event timestamp to a recent wall-clock time. */
final class StepEventClock {
    private StepEventClock() {}

    /**
     * Non-positive or future timestamps fall back to nowMs. For example, event 2_000_000_000 ns,
     * now 2_500_000_000 ns and nowMs 10_000 give 9_500.
     */
    static long eventWallTimeMs(long eventNanos, long nowNanos, long nowMs) {
        if (eventNanos <= 0L || nowNanos < eventNanos) return nowMs;
        return nowMs - (nowNanos - eventNanos) / 1_000_000L;
    }
}
