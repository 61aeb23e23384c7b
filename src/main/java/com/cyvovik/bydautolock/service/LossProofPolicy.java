/*
 * Literal string checks that classify a close reason and a link-loss error, plus a gate that
 * allows loss proof only when an RSSI reading exists.
 */
package com.cyvovik.bydautolock.service;

public final class LossProofPolicy {

    private LossProofPolicy() {
    }

    public static boolean closeReasonSkipsPrewarmCooldown(String closeReason) {
        return "LOCK_ACK_FAR".equals(closeReason);
    }

    public static boolean isLinkLossError(String reason) {
        if (reason == null) {
            return false;
        }
        // The first two reasons are matched as prefixes and the rest as substrings, all
        // case-sensitive. The non-English phrase is matched exactly as written.
        return reason.startsWith("BLE disconnected")
                || reason.startsWith("Authentication failed")
                || reason.contains("연결 시간 초과")
                || reason.contains("status=133")
                || reason.contains("connection failed");
    }

    public static boolean lossProofEligible(Double rssi) {
        return rssi != null;
    }
}
