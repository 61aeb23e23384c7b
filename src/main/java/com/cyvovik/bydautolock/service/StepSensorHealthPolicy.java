/*
 * Decides whether a quiet step sensor should be re-registered. This happens only after it has
 * delivered at least one event, at least a minute after the last re-registration, and once ten
 * minutes have passed since the later of registration and last event.
 */
package com.cyvovik.bydautolock.service;

public final class StepSensorHealthPolicy {
    public static final long SILENT_MS = 10L * 60L * 1000L;
    public static final long MIN_GAP_MS = 60L * 1000L;

    private StepSensorHealthPolicy() {}

    public static boolean shouldReregister(
            long registeredMs,
            long lastEventMs,
            long lastReregisterMs,
            long nowMs
    ) {
        if (lastEventMs <= 0L) return false;
        if (lastReregisterMs > 0L && nowMs - lastReregisterMs < MIN_GAP_MS) return false;
        long reference = Math.max(registeredMs, lastEventMs);
        return nowMs - reference >= SILENT_MS;
    }
}
