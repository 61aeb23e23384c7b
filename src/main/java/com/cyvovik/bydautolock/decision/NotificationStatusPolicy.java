package com.cyvovik.bydautolock.decision;

/**
 * Pure, framework-free decision of how the monitoring notification displays the car's lock status
 * (no Android deps; clock values are injected).
 */
public final class NotificationStatusPolicy {

    /** Default staleness threshold: one hour. */
    public static final long DEFAULT_STALE_MS = 3_600_000L;

    /** What the notification should show for the lock badge and the last-update line. */
    public static final class Display {
        public final Badge badge;
        /** Whether a status timestamp is known. */
        public final boolean hasTimestamp;
        public final long timestampMs;
        /** True when the timestamp is at least the stale threshold old. */
        public final boolean stale;

        public Display(Badge badge, boolean hasTimestamp, long timestampMs, boolean stale) {
            this.badge = badge;
            this.hasTimestamp = hasTimestamp;
            this.timestampMs = timestampMs;
            this.stale = stale;
        }
    }

    /** UNKNOWN when no lock state is known. */
    public enum Badge { LOCKED, UNLOCKED, UNKNOWN }

    private NotificationStatusPolicy() {}

    /**
     * Uses the one-hour DEFAULT_STALE_MS as the threshold.
     */
    public static Display resolve(Boolean locked, long statusTsMs, long nowMs) {
        return resolve(locked, statusTsMs, nowMs, DEFAULT_STALE_MS);
    }

    /**
     * @param locked     last known lock state, or null if unknown.
     * @param statusTsMs status timestamp; 0 or less = none.
     * @param nowMs      current wall-clock ms.
     * @param staleMs    a present timestamp at least this old is stale.
     */
    public static Display resolve(Boolean locked, long statusTsMs, long nowMs, long staleMs) {
        // A timestamp of 0 or less counts as absent, so stale stays false however much time has
        // passed.
        boolean hasTimestamp = statusTsMs > 0;
        // The threshold is inclusive: with staleMs 3_600_000, an age of exactly 3_600_000 is
        // stale. A timestamp later than nowMs gives a negative age and is never stale.
        boolean stale = hasTimestamp && (nowMs - statusTsMs) >= staleMs;
        Badge badge;
        if (locked == null) {
            badge = Badge.UNKNOWN;
        } else {
            badge = locked ? Badge.LOCKED : Badge.UNLOCKED;
        }
        // timestampMs carries the raw value even when hasTimestamp is false, so read it only when
        // hasTimestamp is true.
        return new Display(badge, hasTimestamp, statusTsMs, stale);
    }
}
