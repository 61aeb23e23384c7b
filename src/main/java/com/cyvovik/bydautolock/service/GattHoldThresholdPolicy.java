package com.cyvovik.bydautolock.service;

/**
 * Pure approach-/depart-side hysteresis decision.
 *
 * <p>Each direction has its own RSSI threshold and its own hold window; a transition is confirmed
 * only once the candidate has lasted at least that window.
 */
public final class GattHoldThresholdPolicy {

    public enum Decision { NONE, APPROACH_CONFIRMED, DEPART_CONFIRMED }

    private GattHoldThresholdPolicy() {}

    /**
     * @param isDepartDirection true to evaluate the departure transition, false for the approach transition
     * @param rssi the advertisement scan sample for this time (higher / closer to zero means closer)
     * @param approachThresholdDb threshold on the side of proximity (greater than or equal to this counts as a closeness candidate)
     * @param departThresholdDb threshold on the side of distance (less than or equal to this counts as a distancing candidate)
     * @param approachCandidateAtMs start time of the closeness-candidate window, or 0 if none
     * @param departCandidateAtMs start time of the distance-candidate window, or 0 if none
     * @param nowMs current time
     * @param approachContactHoldMs hold window to confirm an approach
     * @param departContactHoldMs hold window to confirm a departure
     */
    public static Decision decide(
            boolean isDepartDirection, double rssi, int approachThresholdDb, int departThresholdDb,
            long approachCandidateAtMs, long departCandidateAtMs, long nowMs,
            long approachContactHoldMs, long departContactHoldMs) {
        // Each call evaluates only one direction, so a single sample never confirms both. A
        // candidate time of 0 means no window has started. With an approach threshold of -60, a
        // hold of 3_000 and a candidate at 10_000, -58 at 13_000 confirms; at 12_999 it returns
        // NONE.
        if (!isDepartDirection) {
            // Approach side: watching only for close approach.
            if (rssi >= approachThresholdDb
                    && approachCandidateAtMs > 0L
                    && nowMs - approachCandidateAtMs >= approachContactHoldMs) {
                return Decision.APPROACH_CONFIRMED;
            }
            return Decision.NONE;
        }
        // Depart side: watching only for distancing.
        if (rssi <= departThresholdDb
                && departCandidateAtMs > 0L
                && nowMs - departCandidateAtMs >= departContactHoldMs) {
            return Decision.DEPART_CONFIRMED;
        }
        return Decision.NONE;
    }
}
