package com.cyvovik.bydautolock.service;

/**
 * Pure gate for the latched auto-lock-clear recovery lock.
 *
 * The recovery fires only when no hold applies and the evidence thresholds (time lost, step
 * count, steps in the burst window) are all met.
 *
 * No Android, no state — mirrors {@link LinkLossDeparturePolicy}.
 */
public final class LatchClearLockPolicy {

    /** Minimum time lost and minimum step count for a fire. */
    public static final long LOST_MIN_MS = 60_000L;
    public static final int STEPS_MIN = 20;

    /** Minimum steps credited within the burst window. */
    public static final long BURST_WINDOW_MS = 30_000L;
    public static final int BURST_STEPS_MIN = 30;

    public enum Decision {
        FIRE,
        HOLD_NOT_LOST_LONG,
        HOLD_FEW_STEPS,
        HOLD_NO_WALK_BURST,
        HOLD_LOCKED,
        HOLD_LOCKED_THIS_EPISODE,
        HOLD_DRIVING,
        HOLD_AUDIO_BT,
        HOLD_ALREADY_DISPATCHED,
        /** The lock is not known to be unlocked. */
        HOLD_LOCK_NOT_UNLOCKED,
        /** A near context is present. */
        HOLD_NEAR_CONTEXT
    }

    private LatchClearLockPolicy() {}

    /**
     * @param lostMs              time lost before the decision
     * @param stepCount           walk-step count credited this episode
     * @param burstSteps          steps credited in the [BURST_WINDOW_MS] burst window
     * @param nearContext         a near context is present
     * @param unlocked            the lock is known to be unlocked
     * @param lockedThisEpisode   a lock was already performed this episode
     * @param driving             car is driving
     * @param audioBt             audio is playing over Bluetooth
     * @param alreadyDispatched   one-shot: the recovery already fired
     */
    public static Decision decide(
            long lostMs,
            int stepCount,
            int burstSteps,
            boolean nearContext,
            boolean unlocked,
            boolean lockedThisEpisode,
            boolean driving,
            boolean audioBt,
            boolean alreadyDispatched) {
        // Hold conditions are checked before the evidence thresholds, so the reported reason names
        // the first blocking one.
        if (alreadyDispatched) {
            return Decision.HOLD_ALREADY_DISPATCHED;
        }
        if (nearContext) {
            return Decision.HOLD_NEAR_CONTEXT;
        }
        if (lockedThisEpisode) {
            return Decision.HOLD_LOCKED_THIS_EPISODE;
        }
        if (!unlocked) {
            return Decision.HOLD_LOCK_NOT_UNLOCKED;
        }
        if (driving) {
            return Decision.HOLD_DRIVING;
        }
        if (audioBt) {
            return Decision.HOLD_AUDIO_BT;
        }
        // With lost 60_000, steps 20 and burst 30 the decision is FIRE; a burst of 29 gives
        // HOLD_NO_WALK_BURST.
        if (lostMs < LOST_MIN_MS) {
            return Decision.HOLD_NOT_LOST_LONG;
        }
        if (stepCount < STEPS_MIN) {
            return Decision.HOLD_FEW_STEPS;
        }
        if (burstSteps < BURST_STEPS_MIN) {
            return Decision.HOLD_NO_WALK_BURST;
        }
        return Decision.FIRE;
    }
}
