/*
 * Chooses how long to wait after signal loss: the short departure grace when every departure
 * condition holds, otherwise the normal grace. The State overload and the seven-flag overload both
 * end up in the eight-flag overload, which makes the decision.
 */
package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.decision.sm.State;

final class SignalLossGracePolicy {

    static final long NORMAL_GRACE_MS = 120_000L;
    static final long DEPARTURE_GRACE_MS = 2_000L;

    private SignalLossGracePolicy() {}

    static long delayMs(State state) {
        // A null state always gets the normal 120 s grace.
        if (state == null) return NORMAL_GRACE_MS;
        // State fields are turned into positive flags: a pendingIntent of NONE means no pending
        // intent, and a false lockConfirmPending means no lock is pending.
        return delayMs(
                state.autoLockOnDeparture,
                state.unlockedThisEpisode,
                state.lockedThisEpisode,
                state.audioBtConnected,
                state.cmdInFlight,
                state.pendingIntent == State.CmdDir.NONE,
                !state.lockConfirmPending);
    }

    static long delayMs(
            boolean autoLockOnDeparture,
            boolean unlockedThisEpisode,
            boolean lockedThisEpisode,
            boolean audioBtConnected,
            boolean cmdInFlight,
            boolean noPendingIntent,
            boolean lockNotPending) {
        // This overload passes abrpObserved as true, so only the other seven flags decide the
        // delay.
        return delayMs(
                autoLockOnDeparture,
                unlockedThisEpisode,
                lockedThisEpisode,
                audioBtConnected,
                cmdInFlight,
                noPendingIntent,
                lockNotPending,
                true);
    }

    static long delayMs(
            boolean autoLockOnDeparture,
            boolean unlockedThisEpisode,
            boolean lockedThisEpisode,
            boolean audioBtConnected,
            boolean cmdInFlight,
            boolean noPendingIntent,
            boolean lockNotPending,
            boolean abrpObserved) {
        // When abrpObserved is false, the grace is 120 s whatever the other flags say.
        if (!abrpObserved) return NORMAL_GRACE_MS;
        // Example: auto-lock on, unlocked and not locked this episode, no audio Bluetooth, nothing
        // in flight, no intent and no lock pending gives 2000 ms. If only audio Bluetooth is
        // connected, the result is 120000 ms.
        return autoLockOnDeparture
                && unlockedThisEpisode
                && !lockedThisEpisode
                && !audioBtConnected
                && !cmdInFlight
                && noPendingIntent
                && lockNotPending
                ? DEPARTURE_GRACE_MS
                : NORMAL_GRACE_MS;
    }
}
