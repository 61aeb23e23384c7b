/*
 * Chooses why a shake-to-open-trunk request is blocked, or null when allowed; DRIVING is checked
 * before RSSI, RSSI_STALE is blocked silently, and toast maps every other reason, null included,
 * to the weak-signal message.
 */
package com.cyvovik.bydautolock.service;

public final class ShakeTrunkPolicy {

    static final int TRUNK_PEAKS = 6;
    static final long TRUNK_WINDOW_MS = 1800L;
    static final String DRIVING = "DRIVING";
    static final String RSSI_STALE = "RSSI_STALE";

    private ShakeTrunkPolicy() {}

    static String blockReason(boolean connected, boolean vehicleReady, double speed,
                              long vehicleReadyAtMs, long readyWindowMs, Double rssi, long rssiAt,
                              long nowMs, long rssiMaxAgeMs) {
        // Both age checks need a positive stamp that is not in the future, so a bad stamp never
        // counts as recent; e.g. rssiAt 5000 at now 4000 fails.
        if (connected && vehicleReady && vehicleReadyAtMs > 0
                && vehicleReadyAtMs <= nowMs && nowMs - vehicleReadyAtMs <= readyWindowMs && speed > 0) {
            return DRIVING;
        }
        if (rssi != null && rssiAt > 0 && rssiAt <= nowMs && nowMs - rssiAt <= rssiMaxAgeMs) {
            return null;
        }
        return RSSI_STALE;
    }

    static boolean silentBlock(String reason) {
        return RSSI_STALE.equals(reason);
    }

    static String toast(String reason) {
        return DRIVING.equals(reason)
                ? "주행 중에는 흔들어 트렁크를 열지 않아요"
                : "차 신호가 안 잡혀 트렁크를 열지 않았어요 · 차에 더 다가가 주세요";
    }
}
