package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.decision.sm.State;

/**
 * Pure decisions for the delayed climate verify after a BT-off transition.
 * Busy deferrals and failure retries are bounded and end in
 * {@code GIVE_UP_UNKNOWN}.
 */
public final class AudioBtOffVerifyPolicy {

    /** Delay before re-checking when busy. */
    public static final long BUSY_DEFER_MS = 10_000L;
    /** Delay before retrying after a failure. */
    public static final long FAILURE_RETRY_MS = 30_000L;
    /** Delay before recovering after a give-up. */
    public static final long GIVEUP_RECOVERY_DELAY_MS = 90_000L;
    /**
     * Deferral and retry limits; reaching either one ends in GIVE_UP_UNKNOWN.
     */
    public static final int MAX_BUSY_DEFERRALS = 5;
    public static final int MAX_FAILURE_RETRIES = 2;

    private AudioBtOffVerifyPolicy() {}

    public enum Action { FETCH, DEFER, RETRY, GIVE_UP_UNKNOWN }

    /** Defer a user command, another automatic command, or a claimed CAN slot. */
    public static Action onDue(boolean userCommandActive,
                               boolean autoCommandActive,
                               boolean stateFetchInFlight,
                               boolean canReadInFlight,
                               int busyDeferrals) {
        // Any one of the four busy signals blocks the fetch.
        if (!userCommandActive && !autoCommandActive
                && !stateFetchInFlight && !canReadInFlight) {
            return Action.FETCH;
        }
        // busyDeferrals 0 to 4 give DEFER; 5 or more give up.
        return busyDeferrals < MAX_BUSY_DEFERRALS
                ? Action.DEFER : Action.GIVE_UP_UNKNOWN;
    }

    /**
     * Whether a lock is pending, being confirmed, or in flight.
     */
    public static boolean departureLockImminent(State state) {
        if (state == null) return false;
        // Any one of these counts; an in-flight command counts only when its direction is LOCK.
        return state.lockConfirmPending
                || state.confirmedLockPending
                || state.pendingIntent == State.CmdDir.LOCK
                || (state.cmdInFlight
                        && state.cmdInFlightDir == State.CmdDir.LOCK);
    }

    /**
     * Bounded retry after a read or climate-apply failure.
     */
    public static Action onFailure(int failureRetries) {
        // Failure counts 0 and 1 retry; a count of 2 or more gives up.
        return failureRetries < MAX_FAILURE_RETRIES ? Action.RETRY : Action.GIVE_UP_UNKNOWN;
    }

    /** Fetch budget per BT-off: two armings. */
    public static int maxFetchesPerBtOff() {
        // Three fetches per arming times two armings gives six per BT-off.
        return maxFetchesPerArming() * 2;
    }

    /** Fetch budget per arming. */
    public static int maxFetchesPerArming() {
        return 3;
    }

    /**
     * A stale A/C-on read while a BT-off verify is pending. Returns false for
     * a fresh read, an active user command, no pending BT-off, or A/C not on.
     */
    public static boolean staleClimateContradiction(boolean climateFresh,
                                                    int climateOnValue,
                                                    boolean btOffPending,
                                                    boolean userCommandActive) {
        if (climateFresh) return false;                 // fresh stop is normal
        if (userCommandActive) return false;            // user wins
        if (!btOffPending) return false;                // only with a pending BT-off verify
        // Only climateOnValue 1 counts; any other value returns false.
        return climateOnValue == 1;                     // A/C UNKNOWN is no contradiction
    }
}
