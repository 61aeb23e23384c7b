/*
 * Decides whether a pause reminder is skipped, fires now, or is scheduled, and how long is left
 * until it is due.
 */
package com.cyvovik.bydautolock.service;

public final class MasterPauseReminderPolicy {

    private MasterPauseReminderPolicy() {
    }

    public enum Decision {
        NONE, FIRE_NOW, SCHEDULE
    }

    public static Decision decide(boolean enabled, boolean paused, long pausedAtMs, long nowMs, long delayMs) {
        if (!enabled || !paused || pausedAtMs <= 0) {
            return Decision.NONE;
        }
        // Example: a pause at 1000 with delay 60000 fires from now 61000 on. Before that,
        // remainingMs gives the wait, clamped at 0.
        if (nowMs >= pausedAtMs + delayMs) {
            return Decision.FIRE_NOW;
        }
        return Decision.SCHEDULE;
    }

    public static long remainingMs(long pausedAtMs, long nowMs, long delayMs) {
        return Math.max(0L, pausedAtMs + delayMs - nowMs);
    }
}
