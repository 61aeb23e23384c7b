/*
 * Rate-limits step flush requests and tallies the samples that follow each one; request or
 * recordExternal opens an in-flight flush, isPulled and onStepDelivered attribute samples to it,
 * and onFlushCompleted closes it and returns an OBS log line or null. Every non-private method
 * locks on the instance.
 */
package com.cyvovik.bydautolock.service;

final class StepFlushPolicy {

    enum Reason {
        WEAK_RUN_START,
        FAR_CANDIDATE,
        FAR_CONFIRMED,
        FAR_RECONFIRMED,
        BLE_LOST,
        AUDIO_BT_OFF,
        POWER_OFF_REPORT
    }

    static final long MIN_INTERVAL_MS = 1000L;
    static final long PULL_WINDOW_MAX_MS = 5000L;
    static final long PULLED_MIN_AGE_MS = 1000L;
    static final long SLOW_RTT_MS = 1000L;

    private long requests;
    private long suppressed;
    private long lastRequestMs;
    private long inFlightAtMs;
    private Reason inFlightReason;
    private int fresh;
    private int late;
    private long maxAgeMs;
    private long quiet;

    synchronized boolean request(Reason reason, long nowMs) {
        if (reason == null) return false;
        // A request within 1000 ms of the last recorded one is counted as suppressed; e.g. last
        // 5000, now 5600 is dropped, now 6000 passes. A clock that went backwards also passes.
        if (lastRequestMs > 0 && nowMs >= lastRequestMs
                && nowMs - lastRequestMs < MIN_INTERVAL_MS) {
            suppressed++;
            return false;
        }
        record(reason, nowMs);
        return true;
    }

    synchronized void recordExternal(Reason reason, long nowMs) {
        if (reason == null) return;
        record(reason, nowMs);
    }

    /**
     * Starting a flush resets the per-flush counters and replaces any flush still in flight.
     */
    private void record(Reason reason, long nowMs) {
        lastRequestMs = nowMs;
        inFlightReason = reason;
        inFlightAtMs = nowMs;
        fresh = 0;
        late = 0;
        maxAgeMs = 0;
        requests++;
    }

    synchronized void cancel() {
        inFlightReason = null;
    }

    /**
     * A sample counts as pulled only while a flush is in flight, when sampleAgeMs is at least 1000
     * and it arrived 0 to 5000 ms after the request.
     */
    synchronized boolean isPulled(long sampleAgeMs, long receivedAtMs) {
        if (inFlightReason == null || sampleAgeMs < PULLED_MIN_AGE_MS
                || receivedAtMs < inFlightAtMs
                || receivedAtMs - inFlightAtMs > PULL_WINDOW_MAX_MS) return false;
        return true;
    }

    synchronized void onStepDelivered(boolean isLate, long sampleAgeMs) {
        // Samples outside a flush are ignored.
        if (inFlightReason == null) return;
        if (isLate) {
            late++;
        } else {
            fresh++;
        }
        if (sampleAgeMs > maxAgeMs) maxAgeMs = sampleAgeMs;
    }

    synchronized String onFlushCompleted(long nowMs) {
        if (inFlightReason == null) return null;
        // rtt is -1 if the clock went backwards, which also rules out the quiet path.
        long rtt = nowMs >= inFlightAtMs ? nowMs - inFlightAtMs : -1;
        Reason reason = inFlightReason;
        inFlightReason = null;
        // A fast flush that delivered no samples is only counted in quiet; the next logged line
        // reports and resets that count.
        if (fresh == 0 && late == 0 && rtt >= 0 && rtt < SLOW_RTT_MS) {
            quiet++;
            return null;
        }
        String message = "OBS|STEP|FLUSH|reason=" + reason
                + "|rttMs=" + rtt
                + "|fresh=" + fresh
                + "|late=" + late
                + "|maxAgeMs=" + maxAgeMs
                + "|quiet=" + quiet
                + "|suppressed=" + suppressed
                + "|requests=" + requests;
        quiet = 0;
        return message;
    }

    synchronized long requestsForTest() {
        return requests;
    }

    synchronized long suppressedForTest() {
        return suppressed;
    }
}
