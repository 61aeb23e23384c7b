/*
 * Counts shake peaks in accelerometer samples and reports when enough land close together in time.
 * Each sample's magnitude is compared with gravity, and samples that deviate enough become peaks.
 * A refractory gap merges peaks that come too close to each other. Peaks older than the window are
 * dropped. Reaching minPeaks clears the count, so every new trigger needs a fresh series.
 */
package com.cyvovik.bydautolock.service;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Detects repeated shaking from accelerometer samples.
 *
 * A qualifying peak is an acceleration magnitude significantly different from gravity.
 */
final class ShakeDetector {

    static final double GRAVITY = 9.81;

    private final double thresholdMs2;
    private final int minPeaks;
    private final long windowMs;
    private final long refractoryMs;

    private final Deque<Long> peaks = new ArrayDeque<>();
    private boolean havePeak = false;
    private long lastPeakMs = 0;
    private double lastPeakMag = 0.0;

    ShakeDetector(double thresholdG, int minPeaks, long windowMs, long refractoryMs) {
        // The threshold is given in g and kept in m/s²; for example, 0.5 g becomes 4.905.
        this.thresholdMs2 = thresholdG * GRAVITY;
        this.minPeaks = minPeaks;
        this.windowMs = windowMs;
        this.refractoryMs = refractoryMs;
    }

    /** Feed one accelerometer sample; returns true once minPeaks peaks fall within the window. */
    boolean onSample(long nowMs, double ax, double ay, double az) {
        double mag = Math.sqrt(ax * ax + ay * ay + az * az);
        // A device at rest reads about 9.81, so its deviation is near zero. A magnitude of 15
        // gives a deviation of 5.19, which passes a 0.5 g threshold.
        double dev = Math.abs(mag - GRAVITY);
        if (dev < thresholdMs2) return false;

        if (havePeak && (nowMs - lastPeakMs) < refractoryMs) return false;
        havePeak = true;
        lastPeakMs = nowMs;
        lastPeakMag = dev;

        peaks.addLast(nowMs);
        // Only peaks older than windowMs are evicted, so a peak exactly windowMs old still counts.
        while (!peaks.isEmpty() && (nowMs - peaks.peekFirst()) > windowMs) {
            peaks.pollFirst();
        }
        if (peaks.size() >= minPeaks) {
            // The peak history and refractory state are cleared after a trigger, but lastPeakMag
            // is kept for lastPeakMagnitude().
            peaks.clear();
            havePeak = false;
            lastPeakMs = 0L;
            return true;
        }
        return false;
    }

    double lastPeakMagnitude() { return lastPeakMag; }

    void reset() {
        peaks.clear();
        havePeak = false;
        lastPeakMs = 0L;
        lastPeakMag = 0.0;
    }
}
