/*
 * Decides whether a fresh filtered RSSI proves an approach: both flags must be set, the reading
 * must be present and above −120, it must be at least 8 dB over the near baseline, and the warmup
 * must have elapsed.
 */
package com.cyvovik.bydautolock.service;

/** Pure deterministic helper for approach-proof and cold-start guards. */
public final class StrengthenedApproachPolicy {
    public static final double APPROACH_MARGIN_DB = 8.0;
    private StrengthenedApproachPolicy() {}

    public static boolean approachProven(boolean mode, boolean migrationDone, Double freshFiltered,
                                         int baselineNear, long nowMs, long startedMs, long warmupMs) {
        if (!mode) return false;
        if (!migrationDone) return false;
        if (freshFiltered == null) return false;
        if (freshFiltered <= -120.0) return false;
        // For example, a baselineNear of −70 needs a freshFiltered of at least −62.0.
        if (freshFiltered < baselineNear + APPROACH_MARGIN_DB) return false;
        // An unset start, or a clock reading earlier than the start, skips the warmup wait.
        return startedMs <= 0L || nowMs < startedMs || nowMs - startedMs >= warmupMs;
    }
}
