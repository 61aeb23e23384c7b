package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.core.vnext.VnextThresholds;

/**
 * Hysteresis state machine over filtered RSSI. At or above near it is near, at or below far it is
 * far, and between is a deadband. update returns TRUE on entering near, FALSE on entering far and
 * null otherwise.
 */
public final class RssiProximityClassifier {
    static final long FAR_CONFIRM_MS = 6 * 1000L;
    /**
     * Normal sample count and run age handed to PreArmDwellPolicy.confirmAllowed.
     */
    static final int FAR_CONFIRM_SAMPLES = 5;
    // Very-weak fast path: samples at or below the very-weak threshold, at least 2 of them
    // spanning >= 1500 ms, confirm far without waiting for the full far-confirm streak.
    static final double VERY_WEAK_MARGIN_DB = 8.0;
    static final double VERY_WEAK_FAR_RSSI = -90.0;
    static final long VERY_WEAK_MIN_MS = 1500L;
    static final int VERY_WEAK_MIN_SAMPLES = 2;
    /**
     * Two consecutive deadband samples drop a candidate run.
     */
    static final int DEADBAND_RESET_STREAK = 2;
    // A sampling gap of at least this long while near, ending at or below far, is treated as a
    // fresh far baseline.
    static final long BLACKOUT_RESEED_GAP_MS = 60 * 1000L;
    // CONFIRMED_DEPARTURE and ENGINE_OFF_LOITER runs confirm far after 3 samples / 1.5 s
    // instead of the normal 5 samples / 6 s.
    static final int CONFIRMED_DEPARTURE_FAR_SAMPLES = 3;
    static final long CONFIRMED_DEPARTURE_FAR_MS = 1500L;
    /**
     * A gap of more than 5 s between below-far samples breaks the run. The same limit applies to
     * the age of a pre-arm seed.
     */
    static final long MAX_CANDIDATE_GAP_MS = 5L * 1000;
    private boolean initialized;
    private boolean near;
    private boolean hasSample;
    private long lastSampleElapsedMs;
    private Double lastSampleEma;
    private long farCandidateStartElapsedMs;
    private int farCandidateSamples;
    private int belowSamples;        // total below-far samples this candidate run
    // Pre-arm dwell: deadband samples seen after the signal entered the band from above; they
    // may seed the next below-far candidate run.
    private long preArmStartElapsedMs;
    private int preArmSamples;
    private Double preArmMinEma;
    private long preArmLastElapsedMs;
    private boolean runPreArmed;
    private int deadbandAboveStreak;
    private long lastCandidateSampleElapsedMs;
    private int veryWeakSamples;
    private long veryWeakStartElapsedMs;
    // Details of the last far-candidate reset, for diagnostics.
    private String lastResetReason = "";
    private int lastResetSamples;
    private long lastResetMs;
    /**
     * Before the first update every mode field reads OCCUPANCY.
     */
    private Mode lastMode = Mode.OCCUPANCY;
    private Mode lastResetMode = Mode.OCCUPANCY;
    private Mode lastResetCandidateMode = Mode.OCCUPANCY;
    private Mode lastConfirmCandidateMode = Mode.OCCUPANCY;
    private Mode candidateRunMode = Mode.OCCUPANCY;
    private int lastConfirmSamples;
    private long lastConfirmElapsedMs;
    private boolean lastConfirmVeryWeak;
    private boolean lastConfirmPreArmed;  // last confirm consumed a pre-arm seed (≥1 pre-only sample)
    private int lastConfirmBelowSamples;
    private boolean seededOnLastUpdate;
    private boolean collapsedOnLastUpdate;  // last update cleared a materialized candidate (collapse)
    private boolean reseededOnLastUpdate;   // last update took the blackout-reseed path
    private boolean reconfirmedOnLastUpdate;  // the last update's below-far candidate confirmed while already "not near" (logged distinctly from a first out-of-range)

    public enum Mode {
        OCCUPANCY,
        ENGINE_OFF_LOITER,
        PARKED,
        DEPARTURE_HINT,
        CONFIRMED_DEPARTURE
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isNear() {
        return near;
    }

    public String lastResetReason() {
        return lastResetReason;
    }

    public int lastResetSamples() {
        return lastResetSamples;
    }

    public long lastResetMs() {
        return lastResetMs;
    }

    public Mode lastResetMode() {
        return lastResetMode;
    }

    public Mode lastResetCandidateMode() {
        return lastResetCandidateMode;
    }

    public Mode lastConfirmCandidateMode() {
        return lastConfirmCandidateMode;
    }

    public boolean farCandidateInProgress() {
        return farCandidateSamples > 0;
    }

    /** Age of the in-progress below-far candidate run; -1 if none. */
    public long farCandidateAgeMs(long nowElapsedMs) {
        // Also returns -1 when the clock reads earlier than the run start.
        if (farCandidateSamples <= 0 || nowElapsedMs < farCandidateStartElapsedMs) {
            return -1L;
        }
        return nowElapsedMs - farCandidateStartElapsedMs;
    }

    /** True if the most recent update() call collapsed (cleared) a materialized far-candidate. */
    public boolean collapsedOnLastUpdate() {
        return collapsedOnLastUpdate;
    }

    /** True if the most recent update() call took the blackout-reseed path. */
    public boolean reseededOnLastUpdate() {
        return reseededOnLastUpdate;
    }

    /** Drop a materialized candidate, recording why. */
    private void clearFarCandidate(String reason, long nowElapsedMs) {
        // Diagnostics, the collapse flag and the pre-arm drop happen only when a run existed.
        // Counters are cleared either way.
        int previousSamples = farCandidateSamples;
        if (previousSamples > 0) {
            lastResetReason = reason;
            lastResetSamples = previousSamples;
            lastResetMs = nowElapsedMs;
            lastResetMode = lastMode;
            lastResetCandidateMode = candidateRunMode;
            // Expose the collapse to callers.
            collapsedOnLastUpdate = true;
            // Collapse boundaries are candidate boundaries: a collapsed run's pre-armed samples
            // must never seed a later run.
            resetPreArm();
        }
        farCandidateStartElapsedMs = 0L;
        farCandidateSamples = 0;
        belowSamples = 0;
        runPreArmed = false;
        lastCandidateSampleElapsedMs = 0L;
        veryWeakSamples = 0;
        veryWeakStartElapsedMs = 0L;
        deadbandAboveStreak = 0;
    }

    /**
     * Like clearFarCandidate but records nothing and keeps the pre-arm dwell. Used for mode
     * switches and after a confirm.
     */
    private void resetCandidateCounters() {
        farCandidateStartElapsedMs = 0L;
        farCandidateSamples = 0;
        belowSamples = 0;
        runPreArmed = false;
        lastCandidateSampleElapsedMs = 0L;
        veryWeakSamples = 0;
        veryWeakStartElapsedMs = 0L;
        deadbandAboveStreak = 0;
    }

    /**
     * Defaults: mode OCCUPANCY, sample time equal to now, blackout reseed allowed, strict pre-arm.
     */
    public Boolean update(
            double filteredRssi,
            double nearThresholdDb,
            double farThresholdDb,
            long nowElapsedMs
    ) {
        return update(
                filteredRssi,
                nearThresholdDb,
                farThresholdDb,
                nowElapsedMs,
                Mode.OCCUPANCY
        );
    }

    public Boolean update(
            double filteredRssi,
            double nearThresholdDb,
            double farThresholdDb,
            long nowElapsedMs,
            boolean departureHintActive
    ) {
        return update(
                filteredRssi,
                nearThresholdDb,
                farThresholdDb,
                nowElapsedMs,
                departureHintActive ? Mode.DEPARTURE_HINT : Mode.OCCUPANCY
        );
    }

    public Boolean update(
            double filteredRssi,
            double nearThresholdDb,
            double farThresholdDb,
            long nowElapsedMs,
            Mode currentMode
    ) {
        // The sample is taken to be observed at the call time.
        return update(
                filteredRssi,
                nearThresholdDb,
                farThresholdDb,
                nowElapsedMs,
                nowElapsedMs,
                currentMode
        );
    }

    public Boolean update(
            double filteredRssi,
            double nearThresholdDb,
            double farThresholdDb,
            long nowElapsedMs,
            long sampleElapsedMs,
            Mode currentMode
    ) {
        return update(
                filteredRssi,
                nearThresholdDb,
                farThresholdDb,
                nowElapsedMs,
                sampleElapsedMs,
                currentMode,
                true
        );
    }

    public Boolean update(
            double filteredRssi,
            double nearThresholdDb,
            double farThresholdDb,
            long nowElapsedMs,
            long sampleElapsedMs,
            Mode currentMode,
            boolean allowBlackoutReseed
    ) {
        return update(
                filteredRssi,
                nearThresholdDb,
                farThresholdDb,
                nowElapsedMs,
                sampleElapsedMs,
                currentMode,
                allowBlackoutReseed,
                false
        );
    }

    public Boolean update(
            double filteredRssi,
            double nearThresholdDb,
            double farThresholdDb,
            long nowElapsedMs,
            long sampleElapsedMs,
            Mode currentMode,
            boolean allowBlackoutReseed,
            boolean relaxedPreArm
    ) {
        // A null mode is treated as OCCUPANCY.
        lastMode = currentMode == null ? Mode.OCCUPANCY : currentMode;
        seededOnLastUpdate = false;
        // Default false, set only on the blackout-reseed branch below.
        reseededOnLastUpdate = false;
        // The EMA before this sample: a pre-arm dwell may only start when the signal enters the
        // band from above.
        Double previousEma = lastSampleEma;
        // Stored before any branch, so the next call sees this sample even after an early return.
        lastSampleEma = filteredRssi;
        collapsedOnLastUpdate = false;
        reconfirmedOnLastUpdate = false;
        // A long sampling gap while near, ending at or below far, is taken as a fresh far baseline.
        boolean deepBlackoutReseed = allowBlackoutReseed
                && near
                && hasSample
                && sampleElapsedMs >= lastSampleElapsedMs
                && sampleElapsedMs - lastSampleElapsedMs >= BLACKOUT_RESEED_GAP_MS
                && filteredRssi <= farThresholdDb;
        // Stored before the reseed return, so the next gap is measured from this sample as well. A
        // sample dated earlier than the last one never reseeds.
        lastSampleElapsedMs = sampleElapsedMs;
        hasSample = true;
        if (deepBlackoutReseed) {
            // Record the reset for diagnostics, then drop the candidate run and pre-arm dwell.
            lastResetReason = "BLACKOUT_RESEED";
            lastResetSamples = farCandidateSamples;
            lastResetMs = nowElapsedMs;
            lastResetMode = lastMode;
            lastResetCandidateMode = candidateRunMode;
            collapsedOnLastUpdate = true;
            reseededOnLastUpdate = true;
            farCandidateStartElapsedMs = 0L;
            farCandidateSamples = 0;
            belowSamples = 0;
            runPreArmed = false;
            lastCandidateSampleElapsedMs = 0L;
            veryWeakSamples = 0;
            veryWeakStartElapsedMs = 0L;
            deadbandAboveStreak = 0;
            resetPreArm();
            initialized = true;
            near = false;
            return Boolean.FALSE;
        }
        if (filteredRssi >= nearThresholdDb) {
            // Above NEAR: the pre-arm dwell ends here.
            resetPreArm();
            // A fresh near reading cancels any pending far cancellation.
            clearFarCandidate("NEAR", nowElapsedMs);
            // Already near, so there is no transition to report.
            if (initialized && near) {
                return null;
            }
            initialized = true;
            near = true;
            return Boolean.TRUE;
        }
        if (filteredRssi > farThresholdDb) {
            // Inside the NEAR/FAR deadband: extend, start or drop the pre-arm dwell.
            long preArmGapMs = preArmSamples > 0 ? sampleElapsedMs - preArmLastElapsedMs : 0L;
            // OCCUPANCY never builds a pre-arm dwell.
            if (lastMode == Mode.OCCUPANCY) {
                resetPreArm();
            } else if (preArmSamples > 0
                    && PreArmDwellPolicy.tracksInBand(relaxedPreArm, filteredRssi, farThresholdDb,
                            preArmMinEma, preArmGapMs)
                    && PreArmDwellPolicy.runLengthPlausible(preArmStartElapsedMs, sampleElapsedMs)) {
                preArmSamples++;
                if (filteredRssi < preArmMinEma) {
                    preArmMinEma = filteredRssi;
                }
                preArmLastElapsedMs = sampleElapsedMs;
            } else if (PreArmDwellPolicy.entersFromAbove(previousEma, farThresholdDb)
                    && PreArmDwellPolicy.tracksInBand(relaxedPreArm, filteredRssi, farThresholdDb, null, 0L)) {
                preArmStartElapsedMs = sampleElapsedMs;
                preArmSamples = 1;
                preArmMinEma = filteredRssi;
                preArmLastElapsedMs = sampleElapsedMs;
            } else {
                resetPreArm();
            }
        }
        if (filteredRssi <= farThresholdDb) {
            int deadbandStreakOnEntry = deadbandAboveStreak;
            deadbandAboveStreak = 0;
            if (farCandidateSamples > 0
                    && (sampleElapsedMs < lastCandidateSampleElapsedMs
                    || sampleElapsedMs - lastCandidateSampleElapsedMs > MAX_CANDIDATE_GAP_MS)) {
                // A gap in the run carries no evidence across it; the reason tells a gap after
                // deadband samples apart from a short or a long plain gap.
                long gapMs = sampleElapsedMs - lastCandidateSampleElapsedMs;
                // Examples: a 7000 ms gap with no deadband samples gives "GAP", 25000 ms gives
                // "GAP_LONG", and a sample dated backwards also gives "GAP_LONG".
                String gapReason = deadbandStreakOnEntry > 0 ? "GAP_AFTER_ABOVE"
                        : gapMs >= 0 && gapMs < 20_000L
                                ? "GAP" : "GAP_LONG";
                clearFarCandidate(gapReason, nowElapsedMs);
            }
            // A new run starts here under the current mode. A dwell that ended 5 s ago or less may
            // backdate the start and preload the count. Example: dwell from 10000 with 3 samples,
            // last at 12000, below-far at 13000 gives start 10000 and 4 samples.
            if (farCandidateSamples == 0) {
                farCandidateStartElapsedMs = sampleElapsedMs;
                candidateRunMode = lastMode;
                if (PreArmDwellPolicy.seedAllowed(candidateRunMode, preArmSamples)
                        && sampleElapsedMs >= preArmLastElapsedMs
                        && sampleElapsedMs - preArmLastElapsedMs <= MAX_CANDIDATE_GAP_MS
                        && PreArmDwellPolicy.runLengthPlausible(preArmStartElapsedMs, sampleElapsedMs)) {
                    farCandidateStartElapsedMs = preArmStartElapsedMs;
                    farCandidateSamples = preArmSamples;
                    runPreArmed = true;
                    seededOnLastUpdate = true;
                }
                // One-time seed hand-off: cleared once consumed, whether or not it seeded.
                resetPreArm();
            } else if (candidateRunMode == Mode.CONFIRMED_DEPARTURE
                    && lastMode != Mode.CONFIRMED_DEPARTURE) {
                // The run began under CONFIRMED_DEPARTURE but the mode has left it. Restarting
                // keeps the 3-sample fast path from counting mixed samples.
                resetCandidateCounters();
                farCandidateStartElapsedMs = sampleElapsedMs;
                candidateRunMode = lastMode;
            } else if (lastMode == Mode.CONFIRMED_DEPARTURE
                    && candidateRunMode != Mode.CONFIRMED_DEPARTURE) {
                // Entering CONFIRMED_DEPARTURE restarts the run, so earlier samples never count
                // toward its fast confirm.
                resetCandidateCounters();
                farCandidateStartElapsedMs = sampleElapsedMs;
                candidateRunMode = lastMode;
            } else if (lastMode == Mode.OCCUPANCY) {
                // OCCUPANCY demotes the run, removing the fast and very-weak paths.
                candidateRunMode = Mode.OCCUPANCY;
            } else if (lastMode == Mode.ENGINE_OFF_LOITER
                    && candidateRunMode != Mode.OCCUPANCY) {
                // Loiter upgrades the run unless it is already OCCUPANCY. An OCCUPANCY run stays
                // OCCUPANCY.
                candidateRunMode = Mode.ENGINE_OFF_LOITER;
            }
            // Any below-far sample voids a leftover dwell.
            resetPreArm();
            // farCandidateSamples includes seeded pre-arm samples. belowSamples counts only real
            // below-far samples.
            farCandidateSamples++;
            belowSamples++;
            lastCandidateSampleElapsedMs = sampleElapsedMs;
            double veryWeakFarThreshold = veryWeakThreshold(farThresholdDb);
            // The very-weak streak must be unbroken. A below-far sample that is not very weak
            // resets it.
            if (filteredRssi <= veryWeakFarThreshold) {
                if (veryWeakSamples == 0) {
                    veryWeakStartElapsedMs = sampleElapsedMs;
                }
                veryWeakSamples++;
                // Example, with a very-weak threshold above both readings: samples at 1000 and
                // 2500 give 2 samples over 1500 ms and confirm at once.
                if ((candidateRunMode == Mode.PARKED
                        || candidateRunMode == Mode.DEPARTURE_HINT
                        || candidateRunMode == Mode.CONFIRMED_DEPARTURE)
                        && veryWeakSamples >= VERY_WEAK_MIN_SAMPLES
                        && sampleElapsedMs - veryWeakStartElapsedMs >= VERY_WEAK_MIN_MS) {
                    return confirmFar(nowElapsedMs, sampleElapsedMs, true);
                }
            } else {
                veryWeakSamples = 0;
                veryWeakStartElapsedMs = 0L;
            }
            // These modes confirm after 3 samples and 1.5 s instead of 5 samples and 6 s.
            boolean doorClosedDepartureRun =
                    candidateRunMode == Mode.CONFIRMED_DEPARTURE
                            || candidateRunMode == Mode.ENGINE_OFF_LOITER;
            int confirmSamples = doorClosedDepartureRun
                    ? CONFIRMED_DEPARTURE_FAR_SAMPLES
                    : FAR_CONFIRM_SAMPLES;
            long confirmAgeReqMs = doorClosedDepartureRun
                    ? CONFIRMED_DEPARTURE_FAR_MS
                    : FAR_CONFIRM_MS;
            if (PreArmDwellPolicy.confirmAllowed(farCandidateSamples, confirmSamples,
                    sampleElapsedMs - farCandidateStartElapsedMs, confirmAgeReqMs, belowSamples)) {
                return confirmFar(nowElapsedMs, sampleElapsedMs, false);
            }
        } else {
            // Deadband sample: consecutive ones drop the candidate run.
            deadbandAboveStreak++;
            if (deadbandAboveStreak >= DEADBAND_RESET_STREAK) {
                clearFarCandidate("DEADBAND", nowElapsedMs);
            }
        }
        return null;
    }

    public Mode lastMode() {
        return lastMode;
    }

    public int lastConfirmSamples() {
        return lastConfirmSamples;
    }

    public long lastConfirmElapsedMs() {
        return lastConfirmElapsedMs;
    }

    public boolean lastConfirmVeryWeak() {
        return lastConfirmVeryWeak;
    }

    public boolean lastConfirmPreArmed() {
        return lastConfirmPreArmed;
    }

    public int lastConfirmBelowSamples() {
        return lastConfirmBelowSamples;
    }

    public boolean reconfirmedOnLastUpdate() {
        return reconfirmedOnLastUpdate;
    }

    /** True if this update seeded a fresh run from a pre-arm dwell (≥1 pre-armed sample). */
    public boolean seededOnLastUpdate() {
        return seededOnLastUpdate;
    }

    /** Forces the far state and drops any candidate run and pre-arm dwell. */
    public void markFar() {
        resetCandidateCounters();
        resetPreArm();
        initialized = true;
        near = false;
    }

    static double veryWeakThreshold(double farThresholdDb) {
        return VnextThresholds.veryWeak(farThresholdDb);
    }

    /**
     * Callers pass (now, sample time), so lastConfirmElapsedMs is the run length in sample time,
     * floored at 0.
     */
    private Boolean confirmFar(long nowElapsedMs, long sampleElapsedMs, boolean veryWeak) {
        // Any pre-armed samples belong to this confirmed run and must not replay into a later one.
        resetPreArm();
        lastConfirmPreArmed = runPreArmed;
        lastConfirmBelowSamples = belowSamples;
        lastConfirmSamples = farCandidateSamples;
        lastConfirmElapsedMs = farCandidateSamples > 0
                ? Math.max(0L, sampleElapsedMs - farCandidateStartElapsedMs)
                : 0L;
        lastConfirmVeryWeak = veryWeak;
        lastConfirmCandidateMode = candidateRunMode;
        // Must follow the diagnostic copies above, because it zeroes the values they read.
        resetCandidateCounters();
        // The first-ever confirm, or a confirm while near, reports the transition to far.
        if (!initialized || near) {
            initialized = true;
            near = false;
            return Boolean.FALSE;
        }
        // Already far: report the reconfirmation without a new far transition.
        reconfirmedOnLastUpdate = true;
        return null;
    }

    /** Drops the pre-arm dwell state. */
    private void resetPreArm() {
        preArmStartElapsedMs = 0L;
        preArmSamples = 0;
        preArmMinEma = null;
        preArmLastElapsedMs = 0L;
    }

}
