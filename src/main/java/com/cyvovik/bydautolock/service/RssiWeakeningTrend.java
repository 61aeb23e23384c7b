package com.cyvovik.bydautolock.service;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Rolling ~5 s RSSI-trend window: tracks net RSSI change direction to detect a
 * weakening (receding companion) vs strengthening (approaching companion) signal.
 */
final class RssiWeakeningTrend {

    // trend window length
    static final long TREND_WINDOW_MS = 5_000L;
    // net change >= this dB within the window = weakening confirmed / strengthening.
    static final double NET_TREND_DB = 3.0;

    /**
     * Entries are {time, rssi} in insertion order, so times are assumed never to decrease.
     */
    private final Deque<double[]> hist = new ArrayDeque<>();
    private double lastNet = 0.0;

    /**
     * Record a new RSSI sample and update the trend tracking.
     *
     * @param startMs   current weakStart value (returned/propagated; 0 = none set)
     * @param rssiFiltered the new filtered RSSI sample
     * @param nowMs     current elapsed-realtime ms
     * @return updated weakStart value
     */
    synchronized long update(long startMs, double rssiFiltered, long nowMs) {
        hist.addLast(new double[]{nowMs, rssiFiltered});
        long cutoff = nowMs - TREND_WINDOW_MS;
        double[] oldest = null;
        for (double[] s : hist) {
            if ((long) s[0] <= cutoff) {
                oldest = s;
            } else {
                break;
            }
        }
        // No sample is 5 s old yet: no verdict, and the start and lastNet are unchanged.
        if (oldest == null) {
            return startMs;
        }
        // Keep the newest sample at or before the cutoff as the window's reference point.
        while (hist.peekFirst() != oldest) {
            hist.pollFirst();
        }
        // Example: reference -60 and now -64 give net -4, which is weakening. The start becomes
        // now if it was 0.
        double net = rssiFiltered - oldest[1];
        lastNet = net;
        if (net <= -NET_TREND_DB) {
            // Weakening confirmed: keep the existing start, or start now.
            return startMs == 0 ? nowMs : startMs;
        }
        if (net >= NET_TREND_DB) {
            // A rise of 3 dB or more clears the weakening start. Changes smaller than 3 dB either
            // way keep it.
            return 0;
        }
        return startMs;
    }

    /** True iff the last computed net change is at or above NET_TREND_DB. */
    synchronized boolean isStrengthening() {
        return lastNet >= NET_TREND_DB;
    }

    /** Clear the rolling buffer and reset the last-net value. */
    synchronized void reset() {
        hist.clear();
        lastNet = 0.0;
    }
}
