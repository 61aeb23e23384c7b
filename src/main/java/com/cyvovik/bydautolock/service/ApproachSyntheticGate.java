/*
 * Two overloads run the same ordered checks before a synthetic approach, one on the legacy State
 * and one on the VNext reducer state. Each returns the reason from the first failing check, or
 * null when all checks pass. In the VNext version, the lock check applies only when the lock truth
 * is authoritative, the drive veto requires fresh MOVING motion, and RSSI or weakening timestamps
 * later than nowMs are rejected.
 */
package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.core.vnext.VnextAutomationReducer;
import com.cyvovik.bydautolock.core.vnext.VnextVehicleTruth;
import com.cyvovik.bydautolock.decision.sm.State;

/**
 * Pure synthetic-approach gating. Each overload returns a skip reason, or
 * {@code null} when the synthetic approach may proceed.
 */
final class ApproachSyntheticGate {

    private ApproachSyntheticGate() {}

    static String skipReason(State state, long nowMs, long rssiMaxAgeMs, long weakenHoldMs) {
        if (state == null) return "NO_STATE";
        if (!state.near) return "NOT_NEAR";
        if (state.lockBelief != State.LockBelief.LOCKED) return "BELIEF_NOT_LOCKED";
        if (state.unlockedThisEpisode) return "ALREADY_UNL";
        if (state.lockedThisEpisode) return "LOCKED_EPISODE";
        if (state.driveVetoActive(nowMs)) return "DRIVE_VETO";
        if (state.lastFilteredRssi == Integer.MIN_VALUE) return "RSSI_NONE";
        // Example: with a max age of 5000, a reading at 10000 and now at 16000, the 6000 ms age
        // exceeds the limit and gives RSSI_STALE.
        if (state.lastRssiMs <= 0L || nowMs - state.lastRssiMs > rssiMaxAgeMs) {
            return "RSSI_STALE";
        }
        // A filtered value at or below the lock threshold blocks the approach. For example, -80
        // against a threshold of -75 gives RSSI_FAR_BAND.
        if (state.lastFilteredRssi <= state.lockRssi) return "RSSI_FAR_BAND";
        // Weakening blocks only after it has lasted at least weakenHoldMs. Shorter weakening still
        // allows the approach.
        if (state.lastRssiWeakening
                && state.rssiWeakeningSinceMs > 0L
                && nowMs - state.rssiWeakeningSinceMs >= weakenHoldMs) {
            return "WEAKENING_HELD";
        }
        return null;
    }

    /** VNext reducer ledger gate. The lock truth blocks only when it is
     *  authoritative; otherwise the lock check passes. */
    static String skipReason(VnextAutomationReducer.State state, long nowMs,
                             long rssiMaxAgeMs, long weakenHoldMs, int lockRssi) {
        if (state == null || state.ledger == null) return "NO_STATE";
        if (!state.ledger.near) return "NOT_NEAR";
        if (state.truth == null) return "BELIEF_NOT_LOCKED";
        // A missing truth object always blocks, but a non-authoritative lock value passes whatever
        // its state.
        if (state.truth.isLockTruthAuthoritative(nowMs)
                && state.truth.lock.value != VnextVehicleTruth.LockState.LOCKED) {
            return "BELIEF_NOT_LOCKED";
        }
        if (state.unlockedThisEpisode) return "ALREADY_UNL";
        if (state.lockedThisEpisode) return "LOCKED_EPISODE";
        if (state.truth.motion != null
                && state.truth.motion.isFresh(nowMs)
                && state.truth.motion.value == VnextVehicleTruth.MotionState.MOVING) {
            return "DRIVE_VETO";
        }
        if (state.ledger.filteredRssi == Integer.MIN_VALUE) return "RSSI_NONE";
        if (state.ledger.rssiObservedAtMs <= 0L
                || nowMs < state.ledger.rssiObservedAtMs
                || nowMs - state.ledger.rssiObservedAtMs > rssiMaxAgeMs) {
            return "RSSI_STALE";
        }
        if (state.ledger.filteredRssi <= lockRssi) return "RSSI_FAR_BAND";
        if (state.ledger.weakening
                && state.ledger.weakeningObservedAtMs > 0L
                && nowMs >= state.ledger.weakeningObservedAtMs
                && nowMs - state.ledger.weakeningObservedAtMs >= weakenHoldMs) {
            return "WEAKENING_HELD";
        }
        return null;
    }
}
