package com.cyvovik.bydautolock.service;

/**
 * Per-episode coordination for the delayed BT-off climate re-check.
 *
 * <p>Tracks the pending check, the owner of an in-flight fetch, a single
 * re-arm per episode and a single stale-climate contradiction per episode.
 */
final class AudioBtOffVerifyPreemption {

    /** A stuck fetch cannot suppress later arming forever. */
    static final long FETCH_STALE_MS = 60_000L;

    /**
     * The one-shot flags are cleared only by onEpisodeStart; pending and fetchInFlight describe
     * the current check.
     */
    private boolean contradictionUsed;
    private boolean pending;
    private boolean fetchInFlight;
    private long fetchOwner;
    private long fetchStartedMs;
    private boolean rearmPending;
    private boolean rearmUsed;

    /** Opens a new episode and resets all one-shot budgets. */
    synchronized void onEpisodeStart() {
        pending = false;
        fetchInFlight = false;
        rearmPending = false;
        rearmUsed = false;
        contradictionUsed = false;
    }

    /** The delayed check armed itself. */
    synchronized void onScheduleFresh() {
        pending = true;
        // Scheduling again drops any earlier in-flight ownership.
        fetchInFlight = false;
    }

    /** The actual fetch attempt is now the owner. */
    synchronized void onFetchStart(long nowMs, long owner) {
        fetchInFlight = true;
        fetchStartedMs = nowMs;
        fetchOwner = owner;
    }

    synchronized boolean onFetchSettled(long owner) {
        // While a fetch is in flight, a settle from anyone other than its owner is ignored. With
        // nothing in flight any caller may settle.
        if (fetchInFlight && owner != fetchOwner) return false;
        fetchInFlight = false;
        return true;
    }

    /** Only the owner of the in-flight fetch may commit. */
    synchronized boolean tryBeginCommit(long owner) {
        // Also clears rearmPending, so a committed result ends the chance to re-arm.
        if (!fetchInFlight || owner != fetchOwner) return false;
        pending = false;
        fetchInFlight = false;
        rearmPending = false;
        return true;
    }

    /** A command start preempts a pending or in-flight check and opens a re-arm. */
    synchronized boolean onCommandStart(long nowMs) {
        // Uses the staleness-aware check, so a fetch 60 s or older no longer counts and is cleared
        // here.
        boolean fetchActive = fetchInFlight(nowMs);
        if (!pending && !fetchActive) return false;
        pending = false;
        fetchInFlight = false;
        rearmPending = true;
        return true;
    }

    /** Allowed once per episode, and only while no check is pending or in flight. */
    synchronized boolean onStaleClimateContradiction() {
        if (contradictionUsed) return false;
        // Reads the raw flag, without the 60 s staleness check.
        if (!pending && !fetchInFlight) {
            contradictionUsed = true;
            return true;
        }
        return false;
    }

    /** The check ended in a final UNKNOWN; a re-arm becomes possible. */
    synchronized void onGiveUp() {
        pending = false;
        fetchInFlight = false;
        rearmPending = true;
    }

    /**
     * Unlike onGiveUp, this also drops a pending re-arm.
     */
    synchronized void onInvalidated() {
        pending = false;
        fetchInFlight = false;
        rearmPending = false;
    }

    synchronized boolean onTerminal(boolean userCommandActive, boolean approachReady) {
        return consumeRearm(userCommandActive, approachReady);
    }

    synchronized boolean onRecoveryTimerDue(boolean userCommandActive, boolean approachReady) {
        return consumeRearm(userCommandActive, approachReady);
    }

    /** Consumes the pending re-arm; at most one re-arm succeeds per episode. */
    private boolean consumeRearm(boolean userCommandActive,
                                 boolean approachReady) {
        if (!rearmPending || rearmUsed) return false;
        // A refusal below still spends the pending request; only rearmUsed is left unspent.
        rearmPending = false;
        if (userCommandActive) return false;
        if (!approachReady) return false;
        rearmUsed = true;
        return true;
    }

    synchronized boolean pending() {
        return pending;
    }

    synchronized boolean fetchInFlight(long nowMs) {
        if (!fetchInFlight) return false;
        // A fetch reaching 60 s counts as stuck, and this getter clears the flag as a side effect.
        if (nowMs - fetchStartedMs < FETCH_STALE_MS) return true;
        fetchInFlight = false;
        return false;
    }

    synchronized boolean rearmPending() {
        return rearmPending;
    }
}
