/*
 * Holds one observed value together with its source, timestamp, freshness window and confidence. A
 * null value means unknown, and such an axis is never fresh.
 */
package com.cyvovik.bydautolock.core.vnext;

/** One independently sourced and time-stamped truth axis. */
public final class VnextTruthAxis<T> {
    public final T value;
    public final VnextObservationSource source;
    public final long observedAtMs;
    public final long freshnessMs;
    public final int confidence;

    public VnextTruthAxis(
            T value,
            VnextObservationSource source,
            long observedAtMs,
            long freshnessMs,
            int confidence) {
        this.value = value;
        this.source = source;
        this.observedAtMs = observedAtMs;
        // A negative window becomes zero, and then the axis is fresh only at its exact observation
        // time.
        this.freshnessMs = Math.max(0L, freshnessMs);
        this.confidence = Math.max(0, Math.min(100, confidence));
    }

    public boolean isKnown() {
        return value != null;
    }

    /**
     * If observed at 1000 with a 500 ms window, the axis is fresh for nowMs from 1000 to 1500. A
     * negative observedAtMs is never fresh.
     */
    public boolean isFresh(long nowMs) {
        return isKnown()
                && observedAtMs >= 0L
                && nowMs >= observedAtMs
                && nowMs - observedAtMs <= freshnessMs;
    }
}
