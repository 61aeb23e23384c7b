package com.cyvovik.bydautolock.service;

import java.util.Arrays;

/**
 * Barometric departure detector.
 *
 *   smoothed = alpha * median(last 5 samples) + (1 - alpha) * previous smoothed
 *   baseline = mean(median) over the first 5 samples taken T+5s..T+20s after
 *              the BT off-edge
 *   rate     = slope of smoothed over the last ~3 s
 *   sign     = sign(rate) when |rate| >= 0.01 hPa/s, else 0
 *   hit      = true iff either trigger holds:
 *             a. monotonic path:
 *                sign stable for >= 6 s AND |s_now - s(sign start)| >= 0.3 hPa
 *         OR b. baseline path:
 *                |s_now - baseline| >= 0.6 hPa AND |rate| >= 0.005 hPa/s
 *
 * Smoothing is median-then-EMA: a per-sample 5-tap median removes
 * single-sample spikes before they reach the EMA. The rate slope in
 * updateRate() is taken over the smoothed values.
 *
 * Units: hPa (mbar). 1 hPa of pressure change corresponds to roughly 8.3 m of
 * altitude near sea level.
 *
 * Kept free of Android dependencies for unit testing.
 */
final class BarometerTracker {

    /** Conversion factor at ~0 m altitude. 1 hPa ~ 8.33 m. */
    static final double HPA_PER_METER = 0.1201;

    /** Smoothing constant for the EMA stage. */
    static final double EMA_ALPHA = 0.35;

    /** Width of the per-sample median filter that feeds the EMA. */
    static final int MEDIAN_N = 5;

    /** Minimum |rate| in hPa/s for the rate to count as rising or falling. */
    static final double RATE_MIN_HPA_S = 0.01;

    /** Monotonic-path amplitude gate in hPa. */
    static final double DELTA_MIN_HPA = 0.3;

    /** Minimum monotonic span before the monotonic path can fire. */
    static final long MONO_MIN_MS = 6_000L;

    /** Baseline-path delta threshold in hPa. 0.6 hPa ~ 5 m of altitude at sea level. */
    static final double ANCHOR_DELTA_HPA = 0.6;

    /** Rate-estimation window. */
    static final long RATE_WINDOW_MS = 3_000L;

    /**
     * Minimum wall-clock gap between entries of the smoothed-history ring
     * (the rate estimator's window).
     */
    private static final long HIST_MIN_GAP_MS = 100L;
    /**
     * At one entry per 100 ms, 64 entries cover about 6.4 s, more than the 3 s rate window needs.
     */
    private static final int  HIST_N          = 64;

    /**
     * Baseline collection window relative to BT off-edge: skip the first
     * BASE_FROM_BT_OFF_MS after the edge, then average BASE_MIN_SAMPLES
     * samples up to BASE_TO_BT_OFF_MS.
     */
    static final long BASE_FROM_BT_OFF_MS = 5_000L;   // >= 5 s past the BT off-edge
    static final long BASE_TO_BT_OFF_MS   = 20_000L;  // <= 20 s past the BT off-edge
    /**
     * If fewer than this many samples land inside the window, the baseline stays NaN and only the
     * monotonic path can fire.
     */
    static final int  BASE_MIN_SAMPLES    = 5;        // before that we rely on rate only

    // ---- median smoother stage (median-then-EMA) ----
    private final double[] med = new double[MEDIAN_N];
    private int medCount;
    private int medWrite;

    // ---- EMA stage ----
    private double ema = Double.NaN;
    private long   lastSampleMs;
    private int    sampleCount;

    // ---- history ring ----
    private final long[]   histMs = new long[HIST_N];
    private final double[] histVal = new double[HIST_N];
    private int histCount;
    private int histWrite;
    private long lastHistMs;

    // ---- published derivative ----
    private double rate;
    private int rateSign;
    private long monoStartMs;
    private double monoStartVal;

    // ---- baseline ----
    private double baseline = Double.NaN;
    private int    baseSamples;
    private double baseSum;

    // ---- diagnostics ----
    private double maxAbsRate;
    private double maxAbsDelta;
    private long   firstRateHitMs = -1L;
    private long   firstDeltaHitMs = -1L;
    private long gapSum;
    private int gapCount;
    private long gapMin = Long.MAX_VALUE;
    private double stepMin    = Double.MAX_VALUE;
    private double lastRawForStep = Double.NaN;

    /**
     * Zero in lastSampleMs and lastHistMs means "no sample yet", so both must be zeroed here for
     * the next session's first sample to be treated as first.
     */
    void reset() {
        medCount = 0; medWrite = 0;
        ema = Double.NaN;
        lastSampleMs = 0;
        sampleCount = 0;
        histCount = 0; histWrite = 0;
        lastHistMs = 0;
        rate = 0; rateSign = 0; monoStartMs = 0; monoStartVal = 0;
        baseline = Double.NaN; baseSamples = 0; baseSum = 0;
        maxAbsRate = 0; maxAbsDelta = 0;
        firstRateHitMs = -1L; firstDeltaHitMs = -1L;
        gapSum = 0; gapCount = 0; gapMin = Long.MAX_VALUE;
        stepMin    = Double.MAX_VALUE; lastRawForStep    = Double.NaN;
    }

    /**
     * Feed one barometer sample.
     * @param nowMs        elapsed-realtime ms (monotonic).
     * @param sampleHpa    pressure in hPa (mbar).
     * @param msSinceBtOff ms since the most recent BT off-edge; used to
     *                     gate baseline collection in [BASE_FROM_BT_OFF_MS,
     *                     BASE_TO_BT_OFF_MS] past the off-edge.
     */
    void onSample(long nowMs, double sampleHpa, long msSinceBtOff) {
        // Non-finite samples are dropped before touching any state, so they never reach the
        // median, EMA or diagnostics.
        if (Double.isNaN(sampleHpa) || Double.isInfinite(sampleHpa)) return;
        if (!Double.isNaN(lastRawForStep)) {
            double d = Math.abs(sampleHpa - lastRawForStep);
            // Zero steps are skipped, so stepMin ends up as the smallest nonzero raw change,
            // roughly the sensor's resolution.
            if (d > 0 && d < stepMin) stepMin = d;
        }
        lastRawForStep = sampleHpa;
        // A timestamp equal to or before the previous one is not counted as a gap.
        if (lastSampleMs > 0 && nowMs > lastSampleMs) {
            long gap = nowMs - lastSampleMs;
            gapSum += gap; gapCount++;
            if (gap < gapMin) gapMin = gap;
        }
        lastSampleMs = nowMs;
        sampleCount++;
        // Median-then-EMA: per-sample 5-tap median (spike kill) feeding the EMA.
        med[medWrite] = sampleHpa;
        medWrite = (medWrite + 1) % MEDIAN_N;
        // While the ring fills, writes occupy indices 0..medCount-1 in order, so medianOf can read
        // the first medCount entries.
        if (medCount < MEDIAN_N) medCount++;
        double medVal = medianOf(med, medCount);
        // The first EMA value is seeded with the median; otherwise NaN would carry through.
        // Example: ema 1000.00, median 1000.40 gives 0.35*1000.40 + 0.65*1000.00 = 1000.14.
        ema = Double.isNaN(ema)
                ? medVal
                : EMA_ALPHA * medVal + (1.0 - EMA_ALPHA) * ema;

        // Baseline. Baseline collection opens at BASE_FROM_BT_OFF_MS past the
        // off-edge and closes at BASE_TO_BT_OFF_MS; baseline is locked once
        // BASE_MIN_SAMPLES samples have fallen inside that window.
        if (Double.isNaN(baseline)
                && msSinceBtOff >= BASE_FROM_BT_OFF_MS
                && msSinceBtOff <= BASE_TO_BT_OFF_MS) {
            // The baseline averages the median values, not the EMA, so it does not inherit EMA
            // lag. Both window ends are inclusive.
            baseSum += medVal;
            baseSamples++;
            if (baseSamples >= BASE_MIN_SAMPLES) {
                // Once set, the baseline stays fixed until reset(), even if more samples fall
                // inside the window.
                baseline = baseSum / baseSamples;
            }
        }

        // History for rate estimation, throttled to HIST_MIN_GAP_MS (one entry
        // per gap, not per raw sample). Stores the already-smoothed value.
        if (lastHistMs == 0 || (nowMs - lastHistMs) >= HIST_MIN_GAP_MS) {
            lastHistMs = nowMs;
            histMs[histWrite] = nowMs;
            histVal[histWrite] = ema;
            histWrite = (histWrite + 1) % HIST_N;
            if (histCount < HIST_N) histCount++;
        }

        updateRate(nowMs);
    }

    private void updateRate(long nowMs) {
        long cutoff = nowMs - RATE_WINDOW_MS;
        long oldMs  = 0;
        double oldVal = 0.0;
        boolean found = false;
        for (int k = 0; k < histCount; k++) {
            // Walks from newest to oldest and takes the newest entry at least RATE_WINDOW_MS old,
            // so dt is always at least 3 s. Example: now 3050 gives cutoff 50, and the entry at 0
            // is used with dt = 3.05 s.
            int idx = (histWrite - 1 - k + HIST_N) % HIST_N;
            if (histMs[idx] <= cutoff) {
                oldMs  = histMs[idx];
                oldVal = histVal[idx];
                found  = true;
                break;
            }
        }
        // During roughly the first 3 s, no entry is old enough; the rate is then zero and any
        // monotonic run is dropped.
        if (!found || nowMs <= oldMs) {
            rate   = 0;
            rateSign = 0;
            monoStartMs = 0;
            return;
        }
        double dtS = (nowMs - oldMs) / 1000.0;
        // Example: ema going from 1000.00 to 999.94 over 3 s gives a rate of -0.02 hPa/s and a
        // sign of -1.
        rate = (ema - oldVal) / dtS;
        double absRate = Math.abs(rate);
        if (absRate > maxAbsRate) maxAbsRate = absRate;

        int newSign = absRate < RATE_MIN_HPA_S ? 0 : (rate > 0 ? +1 : -1);
        // A run restarts on every sign change and is cleared whenever the sign is 0. The same
        // nonzero sign keeps the original start time and value.
        if (newSign == 0 || newSign != rateSign) {
            rateSign    = newSign;
            monoStartMs = newSign == 0 ? 0 : nowMs;
            monoStartVal = ema;
        }
        if (!Double.isNaN(baseline)) {
            double deltaAbs = Math.abs(ema - baseline);
            if (deltaAbs > maxAbsDelta) maxAbsDelta = deltaAbs;
        }
    }

    /** True once the monotonic + amplitude path would fire. */
    boolean rateHit(long nowMs) {
        if (rateSign == 0 || monoStartMs <= 0) return false;
        long mono = nowMs - monoStartMs;
        if (mono < MONO_MIN_MS) return false;
        // Example: the run starts at 1000.00 and 7 s later ema is 999.65; the delta of 0.35 is at
        // least 0.3, so the path fires.
        double delta = Math.abs(ema - monoStartVal);
        return delta >= DELTA_MIN_HPA;
    }

    /** True once the baseline delta + rate path would fire. */
    boolean deltaHit() {
        if (Double.isNaN(baseline)) return false;
        double delta = Math.abs(ema - baseline);
        if (delta < ANCHOR_DELTA_HPA
                || Math.abs(rate) < 0.005) {
            return false;
        }
        return true;
    }

    /** Record the first time each path fired (diagnostic). */
    void noteHits(long nowMs, long calledRealtimeMs) {
        // Each hit time latches once, using the -1 sentinel, and records calledRealtimeMs, not the
        // detector's nowMs.
        if (firstRateHitMs < 0 && rateHit(nowMs))  firstRateHitMs  = calledRealtimeMs;
        if (firstDeltaHitMs < 0
                && deltaHit()) firstDeltaHitMs = calledRealtimeMs;
    }

    /** True once a baseline has been established. */
    boolean hasBaseline() {
        return !Double.isNaN(baseline);
    }
    /** Baseline in hPa; NaN until established. */
    double baseline() {
        return baseline;
    }
    /** Smoothed barometric value used by the departure detector. */
    double smoothed() {
        // Returns 0 before the first sample, not NaN.
        return Double.isNaN(ema) ? 0 : ema;
    }
    double deltaFromBase() {
        if (Double.isNaN(baseline) || Double.isNaN(ema)) return 0;
        return ema - baseline;
    }
    double rate() {
        return rate;
    }
    long monoMs(long nowMs) {
        return monoStartMs > 0 ? nowMs - monoStartMs : 0;
    }
    int samples() {
        return sampleCount;
    }
    long meanGapMs() {
        // The integer mean of the gaps. It is 0 until two timestamps have been seen.
        return gapCount > 0 ? gapSum / gapCount : 0;
    }
    long minGapMs() {
        return gapMin == Long.MAX_VALUE ? 0 : gapMin;
    }
    double effectiveStep() {
        return stepMin == Double.MAX_VALUE ? 0.0 : stepMin;
    }
    double maxRate() {
        return maxAbsRate;
    }
    double maxDelta() {
        return maxAbsDelta;
    }
    long firstRateHitMs() {
        return firstRateHitMs;
    }
    long firstDeltaHitMs() {
        return firstDeltaHitMs;
    }

    /** Median of the first `count` entries (sorts a scratch copy). */
    private static double medianOf(double[] buf, int count) {
        if (count <= 0) return 0.0;
        // The scratch copy is sorted, so the ring's write order is left intact.
        double[] s = new double[count];
        System.arraycopy(buf, 0, s, 0, count);
        Arrays.sort(s);
        // For an even count this is the mean of the middle pair. Example: {1000.1, 1000.3} gives
        // 1000.2.
        return (count % 2 == 1) ? s[count / 2]
                                : (s[count / 2 - 1] + s[count / 2]) / 2.0;
    }

    /** Convert a pressure value to the equivalent altitude in meters. */
    static double toMeters(double hpa) {
        // Example: 0.6 hPa / 0.1201 gives about 5.0 m.
        return hpa / HPA_PER_METER;
    }
}
