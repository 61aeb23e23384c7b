/*
 * Decides from elapsed times alone whether a connection attempt has stalled, holding no state; the
 * caller supplies the clock and both timeouts.
 */
package com.cyvovik.bydautolock.service;

/** Pure watchdog policy for a connection that stopped making progress. */
public final class ConnectStallPolicy {
    public enum Verdict {
        NONE,
        READY_STALL,
        OVERALL
    }

    private ConnectStallPolicy() {
    }

    public static Verdict verdict(long nowMs,
                                  long attemptStartedElapsedMs,
                                  long readySinceMs,
                                  long readyStallTimeoutMs,
                                  long overallTimeoutMs) {
        // A readySinceMs of 0 skips the ready check, and if both limits are exceeded, READY_STALL
        // is reported rather than OVERALL.
        if (readySinceMs != 0L && nowMs - readySinceMs >= readyStallTimeoutMs) {
            return Verdict.READY_STALL;
        }
        if (nowMs - attemptStartedElapsedMs >= overallTimeoutMs) {
            return Verdict.OVERALL;
        }
        return Verdict.NONE;
    }
}
