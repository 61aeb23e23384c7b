/*
 * Watches successive raw RSSI samples for jumps of 30 dB or more that arrive within one second of
 * the previous sample, and keeps the times of those jumps in a 60-second window. The third jump
 * inside the window trips the breaker for good. Once it has tripped, samples are ignored and
 * values are reported as untrustworthy.
 */
package com.cyvovik.bydautolock.service;

import java.util.ArrayDeque;

/**
 * In-memory trip-breaker: trips once enough implausible RSSI jumps between closely spaced
 * samples occur within the trip window, after which values are no longer trusted.
 */
public final class GattRssiTrip {

    public static final int IMPLAUSIBLE_JUMP_DB = 30;
    public static final long IMPLAUSIBLE_GAP_MS = 1_000L;
    public static final int TRIP_EVENTS = 3;
    public static final long TRIP_WINDOW_MS = 60_000L;

    private final ArrayDeque<Long> events = new ArrayDeque<>();

    private boolean hasPrev = false;
    private long prevMs = 0L;
    private int prevRssi = 0;
    private int totalEvents = 0;
    private boolean tripped;

    public GattRssiTrip(boolean trippedAtSessionStart) {
        this.tripped = trippedAtSessionStart;
    }

    public boolean onSample(long nowMs, int raw) {
        // After tripping, samples are no longer recorded, so prev keeps the last sample before the
        // trip.
        if (tripped) {
            return false;
        }
        boolean justTripped = false;
        if (hasPrev) {
            long gap = nowMs - prevMs;
            // A negative gap, from a clock moving backwards, is not counted as a jump.
            if (gap >= 0 && gap <= IMPLAUSIBLE_GAP_MS) {
                int jump = Math.abs(raw - prevRssi);
                if (jump >= IMPLAUSIBLE_JUMP_DB) {
                    totalEvents++;
                    events.addLast(nowMs);
                    // Example: -50 at 0, -85 at 800, -50 at 1600 and -85 at 2400 give three 35 dB
                    // jumps within 60 s, so the breaker trips and returns true.
                    while (!events.isEmpty()
                            && nowMs - events.peekFirst() > TRIP_WINDOW_MS) {
                        events.pollFirst();
                    }
                    if (events.size() >= TRIP_EVENTS) {
                        tripped = true;
                        justTripped = true;
                    }
                }
            }
        }
        hasPrev = true;
        prevMs = nowMs;
        prevRssi = raw;
        return justTripped;
    }

    public boolean valuesTrustworthy() {
        return !tripped;
    }

    public boolean tripped() {
        return tripped;
    }

    public int totalEvents() {
        return totalEvents;
    }

    public int recentEvents(long nowMs) {
        int count = 0;
        // Counts against the given time, because the deque is only pruned when a new jump is
        // recorded.
        for (Long event : events) {
            if (nowMs - event <= TRIP_WINDOW_MS) {
                count++;
            }
        }
        return count;
    }
}
