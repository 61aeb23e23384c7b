package com.cyvovik.bydautolock.service;

/**
 * Pure decision for whether a command terminal may close GATT gracefully: only when no command is
 * pending, GATT is connected and no hold is active.
 */
public final class GracefulDisconnectPolicy {

    public enum Terminal {
        LOCK_ACK,
        UNLOCK_ACK,
        LOCK_UNCONFIRMED,
        UNLOCK_UNCONFIRMED,
        LOCK_FAIL,
        UNLOCK_FAIL
    }

    private GracefulDisconnectPolicy() {}

    /** Entry point without a hold. */
    public static boolean shouldGracefullyDisconnect(
            boolean hasPending,
            boolean isConnected,
            Terminal terminal) {
        return shouldGracefullyDisconnect(hasPending, isConnected, terminal, false);
    }

    // A hold is released only after a lock ack while the operating mode is enabled.
    public static boolean releasesHoldAfterLockAck(Terminal terminal, boolean operatingModeEnabled) {
        // Any other terminal, or a disabled mode, keeps the hold.
        return operatingModeEnabled && terminal == Terminal.LOCK_ACK;
    }

    /** Departure is confirmed only by the distance edge while not inside the cabin. */
    public static boolean departureConfirmed(boolean distanceForcedFar, boolean insideCabin) {
        return distanceForcedFar && !insideCabin;
    }

    public static boolean shouldGracefullyDisconnect(
            boolean hasPending,
            boolean isConnected,
            Terminal terminal,
            boolean holdActive) {
        // A null terminal never disconnects. Otherwise the kind of terminal does not matter; ack,
        // unconfirmed and fail all disconnect once the guards pass.
        if (terminal == null || hasPending || !isConnected || holdActive) {
            return false;
        }
        return true;
    }
}
