/*
 * Rules after a resume: automatic lock is blocked only while enabled and awaiting a fresh loss. A
 * loss counts as fresh only 10000 ms or more after a nonzero arm base. The silence timer may act
 * only when no notification is alive.
 */
package com.cyvovik.bydautolock.service;

public final class ResumeFreshnessPolicy {

    public static final long FRESH_LOSS_MIN_MS = 10_000L;

    private ResumeFreshnessPolicy() {
    }

    public static boolean blocksAutomaticLock(boolean enabled, boolean awaitingFreshLoss) {
        return enabled && awaitingFreshLoss;
    }

    public static boolean lossIsFreshAfterResume(long lossNowMs, long armBaseMs) {
        return armBaseMs > 0 && (lossNowMs - armBaseMs) >= FRESH_LOSS_MIN_MS;
    }

    public static boolean silenceTimerMayActOn(boolean notificationAlive) {
        return !notificationAlive;
    }
}
