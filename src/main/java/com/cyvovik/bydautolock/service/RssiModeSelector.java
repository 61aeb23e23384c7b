/*
 * Pure static predicates that pick the proximity classifier's Mode and decide whether a departure
 * counts as confirmed. Every input arrives as an argument and no state is kept, so callers must
 * pass consistent timestamps from one clock. select checks its cases in a fixed priority order and
 * falls back to PARKED. The door-closed and local departure checks combine freshness windows,
 * engine and force flags, and movedAwayAfterEngineOff, which accepts either a recent movement or a
 * weakening trend that has lasted long enough.
 */
package com.cyvovik.bydautolock.service;

final class RssiModeSelector {
    // ── Timing windows ──────────────
    static final long CLIMATE_EVIDENCE_FRESH_MS = 30 * 1000L;
    /**
     * 180000 ms, measured from lastClimateStartMs in engineOffLoiter.
     */
    static final long ENGINE_OFF_LOITER_MS = 3 * 60 * 1000L;
    /**
     * 30000 ms, measured from lastClimateStartMs in departureHint.
     */
    static final long AUDIO_BT_DEPARTURE_HINT_MS = 30 * 1000L;
    static final long LOCAL_DEPARTURE_STATUS_FRESH_MS = 60 * 1000L;
    static final long CONFIRMED_DEPARTURE_STATUS_FRESH_MS = 60 * 1000L;
    /**
     * A movement timestamp counts as recent in movedAwayAfterEngineOff only if it is at most 20000
     * ms old.
     */
    static final long CONFIRMED_DEPARTURE_STEP_FRESH_MS = 20 * 1000L;
    /**
     * Both the trend start and the engine-off anchor must be at least 3000 ms old for the
     * stable-retreat route.
     */
    static final long CONFIRMED_DEPARTURE_WEAKENING_MIN_MS = 3 * 1000L;
    private RssiModeSelector() {}

    static boolean confirmedDoorClosedDeparture(
            long doorClosedMs,
            long statusMs,
            long nowMs,
            boolean backLeftDoorClosed,
            boolean engineOffValid,
            double startPowerForce,
            boolean hasNearbyOccupantEvidence,
            long lastMovementElapsedMs,
            boolean weakeningTrendValid,
            boolean forceSuspected,
            double nearRssiThreshold,
            double farRssiThreshold
    ) {
        // Passes trendStartMs 0, so the stable-retreat route in movedAwayAfterEngineOff can never
        // pass and only a recent movement can confirm.
        return confirmedDoorClosedDeparture(
                doorClosedMs, statusMs, nowMs, backLeftDoorClosed, engineOffValid, startPowerForce,
                hasNearbyOccupantEvidence, lastMovementElapsedMs, 0L, weakeningTrendValid,
                forceSuspected, nearRssiThreshold, farRssiThreshold);
    }

    /**
     * Every clause must hold, and && short-circuits, so movedAwayAfterEngineOff runs only after
     * the earlier checks pass. Example: door closed at 100000, status at 150000, now 170000 gives
     * a door age of 70000 and a status age of 20000, so both windows pass.
     */
    static boolean confirmedDoorClosedDeparture(
            long doorClosedMs,
            long statusMs,
            long nowMs,
            boolean backLeftDoorClosed,
            boolean engineOffValid,
            double startPowerForce,
            boolean hasNearbyOccupantEvidence,
            long lastMovementElapsedMs,
            long trendStartMs,
            boolean weakeningTrendValid,
            boolean forceSuspected,
            double nearRssiThreshold,
            double farRssiThreshold
    ) {
        // The door-closed event must be at most 15 minutes old.
        return doorClosedMs > 0
                && nowMs - doorClosedMs <= 900_000L
                && statusMs > 0
                && nowMs >= statusMs
                && nowMs - statusMs <= CONFIRMED_DEPARTURE_STATUS_FRESH_MS
                && backLeftDoorClosed
                && engineOffValid
                && startPowerForce <= 0.0
                && !hasNearbyOccupantEvidence
                && movedAwayAfterEngineOff(doorClosedMs, nowMs, lastMovementElapsedMs, trendStartMs)
                && weakeningTrendValid
                && !forceSuspected
                && nearRssiThreshold <= farRssiThreshold;
    }

    static boolean confirmedLocalDeparture(
            long localStartMs,
            long engineOnStatusMs,
            long nowMs,
            boolean engineOnValid,
            boolean localStatusFresh,
            double startPowerForce,
            long lastMovementElapsedMs,
            boolean weakeningTrendValid,
            boolean forceSuspected,
            double nearRssiThreshold,
            double farRssiThreshold
    ) {
        // As above, trendStartMs 0 leaves only the recent-movement route.
        return confirmedLocalDeparture(
                localStartMs, engineOnStatusMs, nowMs, engineOnValid, localStatusFresh, startPowerForce,
                lastMovementElapsedMs, 0L, weakeningTrendValid, forceSuspected, nearRssiThreshold, farRssiThreshold);
    }

    /**
     * localStartMs serves as the movement anchor, so any qualifying movement must come at or after
     * the local start.
     */
    static boolean confirmedLocalDeparture(
            long localStartMs,
            long engineOnStatusMs,
            long nowMs,
            boolean engineOnValid,
            boolean localStatusFresh,
            double startPowerForce,
            long lastMovementElapsedMs,
            long trendStartMs,
            boolean weakeningTrendValid,
            boolean forceSuspected,
            double nearRssiThreshold,
            double farRssiThreshold
    ) {
        // Both timestamps must be positive, not in the future and at most 60000 ms old. Example:
        // local start 50000, now 100000 gives an age of 50000, which passes; now 110001 fails.
        return localStartMs > 0
                && nowMs >= localStartMs
                && nowMs - localStartMs <= LOCAL_DEPARTURE_STATUS_FRESH_MS
                && engineOnStatusMs > 0
                && nowMs >= engineOnStatusMs
                && nowMs - engineOnStatusMs <= CONFIRMED_DEPARTURE_STATUS_FRESH_MS
                && engineOnValid
                && localStatusFresh
                && startPowerForce <= 0.0
                && movedAwayAfterEngineOff(localStartMs, nowMs, lastMovementElapsedMs, trendStartMs)
                && weakeningTrendValid
                && !forceSuspected
                && nearRssiThreshold <= farRssiThreshold;
    }

    static boolean confirmedOccupiedDeparture(
            long localStartMs,
            long engineOnStatusMs,
            boolean engineOnValid,
            boolean localStatusFresh,
            double startPowerForce,
            boolean hasNearbyOccupantEvidence,
            long lastMovementElapsedMs,
            boolean weakeningTrendValid,
            boolean forceSuspected,
            double nearRssiThreshold,
            double farRssiThreshold
    ) {
        // Forwards every argument to VnextOccupiedDeparturePolicy.isStrong with a leading true;
        // this overload takes no nowMs.
        return VnextOccupiedDeparturePolicy.isStrong(
                true, localStartMs, engineOnStatusMs, engineOnValid, localStatusFresh,
                startPowerForce, hasNearbyOccupantEvidence, lastMovementElapsedMs,
                weakeningTrendValid, forceSuspected, nearRssiThreshold, farRssiThreshold);
    }

    static RssiProximityClassifier.Mode select(
            long lastClimateStartMs,
            long nowMs,
            boolean audioFocusObserved,
            boolean bluetoothAudioObserved,
            boolean hasNearbyOccupantEvidence,
            boolean hasConfirmedPreDeparture
    ) {
        // Defaults hasCompleteConfirmedDeparture and isSecondWindowDepartureReseed to false.
        return select(lastClimateStartMs, nowMs, audioFocusObserved, bluetoothAudioObserved,
                hasNearbyOccupantEvidence, hasConfirmedPreDeparture, false);
    }

    static RssiProximityClassifier.Mode select(
            long lastClimateStartMs,
            long nowMs,
            boolean audioFocusObserved,
            boolean bluetoothAudioObserved,
            boolean hasNearbyOccupantEvidence,
            boolean hasConfirmedPreDeparture,
            boolean hasCompleteConfirmedDeparture
    ) {
        return select(lastClimateStartMs, nowMs, audioFocusObserved, bluetoothAudioObserved,
                hasNearbyOccupantEvidence, hasConfirmedPreDeparture, hasCompleteConfirmedDeparture, false);
    }

    /**
     * The first matching case wins: reseed, complete departure without occupant evidence,
     * departure hint, occupant evidence, loiter, then PARKED. Example: climate started 20 s ago
     * with both audio flags gives DEPARTURE_HINT even when occupants are nearby; 2 min ago with no
     * occupants gives ENGINE_OFF_LOITER; 4 min ago gives PARKED.
     */
    static RssiProximityClassifier.Mode select(
            long lastClimateStartMs,
            long nowMs,
            boolean audioFocusObserved,
            boolean bluetoothAudioObserved,
            boolean hasNearbyOccupantEvidence,
            boolean hasConfirmedPreDeparture,
            boolean hasCompleteConfirmedDeparture,
            boolean isSecondWindowDepartureReseed
    ) {
        // A reseed returns CONFIRMED_DEPARTURE even when occupant evidence is present.
        if (isSecondWindowDepartureReseed) {
            return RssiProximityClassifier.Mode.CONFIRMED_DEPARTURE;
        }
        if (hasCompleteConfirmedDeparture && !hasNearbyOccupantEvidence) {
            return RssiProximityClassifier.Mode.CONFIRMED_DEPARTURE;
        }
        if (departureHint(
                lastClimateStartMs, nowMs, audioFocusObserved, bluetoothAudioObserved
        )) {
            return RssiProximityClassifier.Mode.DEPARTURE_HINT;
        }
        // Checked only after the hint, so the fresh audio case outranks occupancy.
        if (hasNearbyOccupantEvidence) {
            return RssiProximityClassifier.Mode.OCCUPANCY;
        }
        // Reached only when the hint failed and no occupant evidence exists; a climate start up to
        // 180 s old still selects loiter.
        if (engineOffLoiter(lastClimateStartMs, nowMs)) {
            return RssiProximityClassifier.Mode.ENGINE_OFF_LOITER;
        }
        return RssiProximityClassifier.Mode.PARKED;
    }

    /**
     * The observation must be flagged ok, positive, not in the future and at most 30000 ms old.
     * Example: observed at 10000, now 40000 passes; now 40001 fails.
     */
    static boolean climateEvidenceFresh(
            boolean ok,
            long observedAtMs,
            long nowMs
    ) {
        return ok
                && observedAtMs > 0
                && nowMs >= observedAtMs
                && nowMs - observedAtMs <= CLIMATE_EVIDENCE_FRESH_MS;
    }

    static boolean departureHint(
            long lastClimateStartMs,
            long nowMs,
            boolean audioFocusObserved,
            boolean bluetoothAudioObserved
    ) {
        // All four conditions are needed: a climate start at most 30 s old plus both audio focus
        // and Bluetooth audio.
        return lastClimateStartMs > 0
                && nowMs - lastClimateStartMs <= AUDIO_BT_DEPARTURE_HINT_MS
                && audioFocusObserved
                && bluetoothAudioObserved;
    }

    static boolean engineOffLoiter(
            long lastClimateStartMs,
            long nowMs
    ) {
        // A zero timestamp means no climate start was seen, so loiter cannot apply.
        return lastClimateStartMs > 0
                && nowMs - lastClimateStartMs <= ENGINE_OFF_LOITER_MS;
    }

    static boolean movedAwayAfterEngineOff(
            long engineOffMs,
            long nowMs,
            long lastMovementElapsedMs,
            long trendStartMs
    ) {
        // Without a positive anchor neither route can pass.
        if (engineOffMs <= 0) {
            return false;
        }
        // The movement must fall between the anchor and now and be at most 20000 ms old. Example:
        // anchor 100000, movement 110000, now 125000 gives an age of 15000, which passes.
        boolean recentMovement = lastMovementElapsedMs > 0
                && nowMs >= lastMovementElapsedMs
                && lastMovementElapsedMs >= engineOffMs
                && nowMs - lastMovementElapsedMs <= CONFIRMED_DEPARTURE_STEP_FRESH_MS;
        // The trend start need not follow the anchor; only each age counts. Example: trend start
        // 120000, anchor 119000, now 123000 gives ages of 3000 and 4000, which pass.
        boolean stableRetreat = trendStartMs > 0
                && nowMs >= trendStartMs
                && nowMs - trendStartMs >= CONFIRMED_DEPARTURE_WEAKENING_MIN_MS
                && nowMs - engineOffMs >= CONFIRMED_DEPARTURE_WEAKENING_MIN_MS;
        return recentMovement || stableRetreat;
    }
}
