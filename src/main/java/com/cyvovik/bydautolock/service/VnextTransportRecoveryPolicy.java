package com.cyvovik.bydautolock.service;

/** Pure gating decisions for transport recovery. */
final class VnextTransportRecoveryPolicy {
    private VnextTransportRecoveryPolicy() {
    }

    /**
     * Whether an automatic lock may be carried across a lost GATT session: every condition must
     * hold and some attempt time must remain.
     */
    static boolean canCarryAutomaticLockAcrossGattGone(boolean controlEnabled, boolean automaticLock,
                                                       boolean controlAttemptInFlight,
                                                       boolean tunnelRegistered,
                                                       long remainingAutomaticLockAttemptMillis) {
        // All conditions must hold, and a remaining time of zero or less refuses the carry even
        // when the others hold.
        return controlEnabled
                && automaticLock
                && controlAttemptInFlight
                && tunnelRegistered
                && remainingAutomaticLockAttemptMillis > 0L;
    }

    /**
     * This overload additionally requires lock and applies no time limit.
     */
    static boolean canCarryAutomaticLockAcrossGattGone(boolean controlEnabled, boolean automaticLock,
                                                       boolean lock,
                                                       boolean controlAttemptInFlight,
                                                       boolean tunnelRegistered) {
        return controlEnabled
                && automaticLock
                && lock
                && controlAttemptInFlight
                && tunnelRegistered;
    }
}
