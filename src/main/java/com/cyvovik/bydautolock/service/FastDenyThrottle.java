package com.cyvovik.bydautolock.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Pure anti-spam throttle for fast deny notifications, keyed per (source, reason).
 *
 * Rules:
 *  - The same (source, reason) dispatches at most once per [SAME_REASON_MIN_INTERVAL_MS].
 *  - No deny of a source dispatches within [SOURCE_FLOOR_MS] of that source's last
 *    dispatched deny, whatever its reason.
 *
 * Time is passed in by the caller. Not thread-safe.
 */
final class FastDenyThrottle {

    /** Minimum spacing between dispatches of the same (source, reason). */
    static final long SAME_REASON_MIN_INTERVAL_MS = 60_000L;

    /** Minimum spacing between dispatches of any reason from the same source. */
    static final long SOURCE_FLOOR_MS = 5_000L;

    /** Returned by [onDenied] when the deny is suppressed. */
    static final long SUPPRESSED = -1L;

    /**
     * Record one fast deny. Returns [SUPPRESSED] when the deny is throttled; otherwise the
     * deny is admitted for dispatch and the number of denies of this (source, reason)
     * suppressed since its previous dispatch is returned.
     */
    long onDenied(String source, String reason, long nowMs) {
        // A slot is created even for a deny that ends up suppressed. Slots are never removed, so
        // trackedKeyCount grows with each distinct (source, reason).
        long[] reasonSlot = state(source, reason);
        // The source floor looks at the last dispatch of any reason from this source.
        boolean floorElapsed = sourceDispatches(source).outside(nowMs, SOURCE_FLOOR_MS);
        // A zero timestamp means never dispatched, so a dispatch at nowMs 0 is not remembered.
        // Example: dispatched at 10_000, the same pair at 40_000 is suppressed and at 70_000 is
        // admitted.
        boolean reasonElapsed = reasonSlot[0] == 0L
                || (nowMs - reasonSlot[0]) >= SAME_REASON_MIN_INTERVAL_MS;
        if (!reasonElapsed || !floorElapsed) {
            // The count also grows when only the source floor blocked the deny.
            reasonSlot[1]++;
            return SUPPRESSED;
        }
        long swallowed = reasonSlot[1];
        reasonSlot[0] = nowMs;
        reasonSlot[1] = 0L;
        return swallowed;
    }

    /** Number of tracked (source, reason) pairs. */
    int trackedKeyCount() {
        return slots.size();
    }

    /**
     * Per-(source, reason) slot: `[0]` = nowMs of the last DISPATCHED deny, `[1]` = the
     * running suppressed count since that dispatch.
     */
    private final Map<String, long[]> slots = new HashMap<>();

    private long[] state(String source, String reason) {
        // Source and reason are joined by a space. sourceDispatches finds a source's slots by that
        // same separator.
        String key = source + ' ' + reason;
        long[] slot = slots.get(key);
        if (slot == null) {
            slot = new long[]{0L, 0L};
            slots.put(key, slot);
        }
        return slot;
    }

    /** The source's last dispatch, and whether it has one at all. */
    private static final class SourceFloor {
        private final long lastMs;
        private final boolean seen;

        private SourceFloor(long lastMs, boolean seen) {
            this.lastMs = lastMs;
            this.seen = seen;
        }

        boolean outside(long nowMs, long windowMs) {
            return !seen || (nowMs - lastMs) >= windowMs;
        }
    }

    /**
     * This scans every slot on each call.
     */
    private SourceFloor sourceDispatches(String source) {
        String prefix = source + ' ';
        long latest = 0L;
        boolean seen = false;
        for (Map.Entry<String, long[]> entry : slots.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                long ms = entry.getValue()[0];
                // Slots that were never dispatched (timestamp 0) are ignored.
                if (ms > 0L) {
                    latest = Math.max(latest, ms);
                    seen = true;
                }
            }
        }
        return new SourceFloor(latest, seen);
    }
}
