package com.cyvovik.bydautolock.service;

/**
 * Lifecycle of one GATT composite departure candidate (IDLE → ARMED → PENDING, back to
 * IDLE or on to CONSUMED), driven by the core's transitions. Not thread-safe.
 */
public final class GattDepartureCandidateMachine {

    public enum State {
        /** No departure candidate outstanding. */
        IDLE,
        /** A candidate was armed; waiting for the core to take it up. */
        ARMED,
        /** The core accepted the candidate; waiting for the lock to land. */
        PENDING,
        /** The car became locked while a candidate was outstanding. Left only by [reset]. */
        CONSUMED,
    }

    /** Maximum time a PENDING candidate waits. */
    static final long PENDING_TIMEOUT_MS = 120_000L;

    /** Minimum wait after a rejected candidate before another one may be armed. */
    static final long REJECT_BACKOFF_MS = 2_000L;

    /** Delay of the fast SUSTAINED_FAR timer that marks a departure candidate. */
    static final long FAST_DELAY_MS = 2_000L;

    /** How long ARMED waits for the core before returning to IDLE. */
    static final long ARM_TIMEOUT_MS = 3_000L;

    private State state = State.IDLE;
    private long stateSinceMs = 0L;
    /** nowMs of the last rejected candidate; 0 = none. */
    private long lastRejectMs = 0L;
    /** Generation of the lock command owned by the current candidate; 0 = none yet. */
    private long candidateLockGeneration = 0L;
    /** Lock generation already in flight when the candidate became PENDING; never adopted. */
    private long preexistingLockGeneration = 0L;

    public State state() {
        return state;
    }

    /**
     * Whether a new candidate may be armed at [nowMs]: only from IDLE, and not within
     * [REJECT_BACKOFF_MS] of the last reject.
     */
    public boolean canDispatch(long nowMs) {
        // lastRejectMs 0 means there was no reject. Example: rejected at 5_000, a new candidate
        // may be armed from 7_000.
        return state == State.IDLE
                && (lastRejectMs == 0L || (nowMs - lastRejectMs) >= REJECT_BACKOFF_MS);
    }

    /**
     * Arms a fresh candidate. Returns false (no-op) when [canDispatch] does not allow it.
     */
    public boolean arm(long nowMs) {
        if (!canDispatch(nowMs)) return false;
        state = State.ARMED;
        stateSinceMs = nowMs;
        return true;
    }

    /**
     * Observes one core transition. An ARMED or PENDING candidate becomes CONSUMED when the
     * car turns locked. From ARMED, a transition with [farConfirmArmed] moves to PENDING when
     * [fastFarScheduled], else back to IDLE with the reject backoff; otherwise ARMED times out
     * after [ARM_TIMEOUT_MS]. PENDING adopts the first in-flight lock generation that was not
     * already in flight on entry, and returns to IDLE when the far-confirm deadline is gone
     * with no lock pending, or after [PENDING_TIMEOUT_MS].
     */
    public void onCoreTransition(boolean farConfirmArmed, boolean fastFarScheduled,
            long farConfirmDeadlineMs, boolean lockedBefore, boolean lockedAfter,
            boolean lockPending, long lockGeneration, long nowMs) {
        // This runs before the switch, so a lock landing in the same step beats far-confirm
        // handling and timeouts. It fires only on the unlocked→locked edge.
        if ((state == State.PENDING || state == State.ARMED) && lockedAfter && !lockedBefore) {
            state = State.CONSUMED;
            stateSinceMs = nowMs;
            clearCandidateOwnership();
            return;
        }
        switch (state) {
            case ARMED:
                if (farConfirmArmed) {
                    if (fastFarScheduled) {
                        state = State.PENDING;
                        // The lock already in flight is remembered, so an older command is never
                        // adopted as this candidate's lock.
                        preexistingLockGeneration = lockGeneration;
                    } else {
                        // Far-confirm without the fast timer counts as a rejection and starts the
                        // reject backoff.
                        state = State.IDLE;
                        lastRejectMs = nowMs;
                        clearCandidateOwnership();
                    }
                    stateSinceMs = nowMs;
                    break;
                }
                // The comparison is strict and needs stateSinceMs > 0. Armed at 1_000, the
                // candidate times out only on a transition after 4_000; one armed at nowMs 0 never
                // times out.
                if (stateSinceMs > 0L && (nowMs - stateSinceMs) > ARM_TIMEOUT_MS) {
                    state = State.IDLE;
                    // A timeout resets stateSinceMs to 0 and sets no reject backoff, unlike the
                    // reject path.
                    stateSinceMs = 0L;
                    clearCandidateOwnership();
                }
                break;
            case PENDING:
                // A deadline of 0 means far-confirm is gone. IDLE follows only if no lock is
                // pending either.
                if (farConfirmDeadlineMs == 0L && !lockPending) {
                    state = State.IDLE;
                    stateSinceMs = nowMs;
                    clearCandidateOwnership();
                    break;
                }
                // Only one generation is adopted. Generation 0 means no lock in flight.
                if (candidateLockGeneration == 0L && lockGeneration > 0L
                        && lockGeneration != preexistingLockGeneration) {
                    candidateLockGeneration = lockGeneration;
                }
                // Timeouts are checked only when a transition arrives.
                if (stateSinceMs > 0L && (nowMs - stateSinceMs) > PENDING_TIMEOUT_MS) {
                    state = State.IDLE;
                    stateSinceMs = 0L;
                    clearCandidateOwnership();
                }
                break;
            // IDLE and CONSUMED ignore transitions. CONSUMED is left only through reset.
            default:
                break;
        }
    }

    /**
     * A lock attempt with [generation] failed: a PENDING candidate owning that generation
     * returns to IDLE.
     */
    public void onLockAttemptFailed(long generation) {
        // A PENDING candidate that has adopted no generation ignores every failure.
        if (state == State.PENDING && candidateLockGeneration > 0L
                && generation == candidateLockGeneration) {
            state = State.IDLE;
            stateSinceMs = 0L;
            clearCandidateOwnership();
        }
    }

    /** Forgets both lock generations tied to the candidate. */
    private void clearCandidateOwnership() {
        candidateLockGeneration = 0L;
        preexistingLockGeneration = 0L;
    }

    /** Full reset back to IDLE. */
    public void reset() {
        state = State.IDLE;
        stateSinceMs = 0L;
        lastRejectMs = 0L;
        clearCandidateOwnership();
    }
}
