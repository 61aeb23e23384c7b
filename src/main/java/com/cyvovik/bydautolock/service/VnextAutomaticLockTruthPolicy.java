package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.core.vnext.VnextCommandAttempt;
import com.cyvovik.bydautolock.core.vnext.VnextControlIntent;

/**
 * Safety checks for automatic LOCK commands. Manual (USER/WIDGET) locks are
 * never blocked here.
 */
final class VnextAutomaticLockTruthPolicy {

    private VnextAutomaticLockTruthPolicy() {
    }

    static boolean shouldBlock(VnextCommandAttempt attempt,
                               boolean truthUnknown,
                               boolean moving,
                               boolean doorOpen) {
        // Known truth never blocks here. Unknown truth blocks only together with motion or an open
        // door.
        return isAutomaticLock(attempt) && truthUnknown && (moving || doorOpen);
    }

    /** Stale truth fails closed: missing truth, a missing observation or an
     *  observation later than the dispatch instant all block. */
    static boolean wouldHaveBlockedForStaleTruth(VnextCommandAttempt attempt,
                                                 boolean truthCurrentAtTransport,
                                                 long observedAtMs,
                                                 long dispatchedAtMs) {
        if (!isAutomaticLock(attempt)) return false;
        if (!truthCurrentAtTransport) return true;
        if (observedAtMs < 0L) return true;
        // An observation equal to the dispatch instant passes. Example: observed 1000 and
        // dispatched 999 blocks.
        return observedAtMs > dispatchedAtMs;
    }

    /** An open door observed at dispatch blocks an automatic lock. */
    static boolean shouldBlockForLatchedOpening(VnextCommandAttempt attempt,
                                                boolean openDoorObservedAtDispatch) {
        return isAutomaticLock(attempt) && openDoorObservedAtDispatch;
    }

    /**
     * This matches the transport policy's classification, so a null origin counts as automatic.
     */
    private static boolean isAutomaticLock(VnextCommandAttempt attempt) {
        return attempt != null
                && attempt.kind == VnextControlIntent.Kind.LOCK
                && attempt.origin != VnextControlIntent.Origin.USER
                && attempt.origin != VnextControlIntent.Origin.WIDGET;
    }
}
