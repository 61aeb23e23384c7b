/*
 * RSSI threshold checks around an arm level. They decide whether a sample keeps a band run going,
 * whether the signal entered from above the band, and whether seeding, confirming, a lock-band
 * refuel, and a run's length are allowed.
 */
package com.cyvovik.bydautolock.service;

public final class PreArmDwellPolicy {

    public static final double PREARM_BAND_DB = 5.0;

    public static final double PREARM_REBOUND_DB = 1.0;

    public static final long MAX_BAND_GAP_MS = 5_000L;

    public static final long MAX_BAND_RUN_MS = 3_000L;

    public static final int MIN_BELOW_SAMPLES = 3;

    public static final long STATUS_REFUEL_AGE_MS = 55_000L;

    private PreArmDwellPolicy() {
    }

    public static boolean tracksInBand(
            boolean armActive, double sample, double arm, Double runMinSample, long gapMs) {
        if (!armActive) return false;
        // The band is (arm, arm + 5] dB. With arm -70, -66 is in; -70 and -64 are out.
        if (sample <= arm || sample > arm + PREARM_BAND_DB) return false;
        if (runMinSample == null) return true;
        // The first in-band sample always starts a run. A later one continues it only within 5000
        // ms of the previous sample and at most 1 dB above the run minimum; a negative gap breaks
        // the run.
        return gapMs >= 0 && gapMs <= MAX_BAND_GAP_MS && (sample - runMinSample) <= PREARM_REBOUND_DB;
    }

    public static boolean entersFromAbove(Double last, double arm) {
        return last != null && last > arm + PREARM_BAND_DB;
    }

    public static boolean seedAllowed(RssiProximityClassifier.Mode runMode, int preArmSamples) {
        return runMode == RssiProximityClassifier.Mode.CONFIRMED_DEPARTURE && preArmSamples > 0;
    }

    public static boolean confirmAllowed(int candidateSamples, int requiredSamples, long runAgeMs, long requiredAgeMs,
                                         int belowSamples) {
        // All three must hold, including belowSamples of at least MIN_BELOW_SAMPLES (3).
        return candidateSamples >= requiredSamples && runAgeMs >= requiredAgeMs && belowSamples >= MIN_BELOW_SAMPLES;
    }

    /**
     * A refuel also needs a status at least 55000 ms old, besides the service being on and enough
     * elapsed time.
     */
    public static boolean lockBandRefuel(boolean serviceOn, long statusAgeMs, long elapsedMs, long required) {
        return serviceOn && statusAgeMs >= STATUS_REFUEL_AGE_MS && elapsedMs >= required;
    }

    public static boolean runLengthPlausible(long runStartMs, long runEndMs) {
        // A run that ends before it starts, or lasts over 3000 ms, is implausible.
        return runEndMs >= runStartMs && (runEndMs - runStartMs) <= MAX_BAND_RUN_MS;
    }
}
