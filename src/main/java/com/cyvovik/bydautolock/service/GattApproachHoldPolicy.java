/*
 * Defers only when both RSSI readings exist, the rise between them is under 3 dB and the last
 * modeled signal is between 0 and 10 s old. An active verify burst never defers.
 */
package com.cyvovik.bydautolock.service;

public final class GattApproachHoldPolicy {
    private static final double APPROACH_MIN_RISE_DB = 3.0;
    private static final long APPROACH_WINDOW_MS = 10_000L;

    private GattApproachHoldPolicy() {}

    public static boolean defer(boolean verifyActiveBurst, Double recentRssi, Double earlierRssi,
                                long lastModeledSignalAgeMs) {
        if (verifyActiveBurst) {
            return false;
        }

        if (recentRssi != null && earlierRssi != null) {
            // Example: -70 to -67 is a 3.0 rise, which counts as approaching, so no defer. -70 to
            // -68 defers if the signal age is 4000 ms.
            boolean approachRising = recentRssi - earlierRssi >= APPROACH_MIN_RISE_DB;
            if (approachRising) {
                return false;
            }
            if (lastModeledSignalAgeMs >= 0L && lastModeledSignalAgeMs < APPROACH_WINDOW_MS) {
                return true;
            }
        }
        return false;
    }
}
