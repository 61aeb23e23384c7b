package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.core.vnext.VnextCommandAttempt;
import com.cyvovik.bydautolock.core.vnext.VnextControlIntent;

/**
 * Pure classifier for automatic transmission in the vNext engine.
 *
 * Keeping this seam free of Android lets these rules run on the host. This
 * policy only decides on facts supplied by the caller.
 */
final class VnextAutomaticLockTransportPolicy {

    private VnextAutomaticLockTransportPolicy() {
    }

    /**
     * Automatic means any origin other than USER or WIDGET, so a null origin counts as automatic.
     */
    static boolean isAutomaticLock(VnextCommandAttempt attempt) {
        return attempt != null
                && attempt.kind == VnextControlIntent.Kind.LOCK
                && attempt.origin != VnextControlIntent.Origin.USER
                && attempt.origin != VnextControlIntent.Origin.WIDGET;
    }

    /**
     * This uses the same origin rule as isAutomaticLock but also accepts UNLOCK.
     */
    static boolean isAutomaticDoor(VnextCommandAttempt attempt) {
        return attempt != null
                && (attempt.kind == VnextControlIntent.Kind.LOCK
                || attempt.kind == VnextControlIntent.Kind.UNLOCK)
                && attempt.origin != VnextControlIntent.Origin.USER
                && attempt.origin != VnextControlIntent.Origin.WIDGET;
    }

    /** True for an automatic lock when the audio-profile reconnect generation
     *  moved after the attempt was reserved. */
    static boolean audioBtReconnectedAfterAttempt(
            VnextCommandAttempt attempt,
            long reconnectedGenerationAtAttempt,
            long currentReconnectedGeneration) {
        // Generations are compared only for inequality, so any change counts, including a counter
        // that moves backwards.
        return isAutomaticLock(attempt)
                && reconnectedGenerationAtAttempt != currentReconnectedGeneration;
    }

    /** An automatic lock must not fall back to REST while reliable audio is
     *  enabled. Manual locks are never blocked here. */
    static boolean shouldBlockRestFallback(VnextCommandAttempt attempt,
                                           boolean reliableAudioEnabled) {
        return isAutomaticLock(attempt) && reliableAudioEnabled;
    }

    /** True when a manual USER/WIDGET intent of the opposite kind (LOCK vs
     *  UNLOCK) arrives while this attempt is pending. Same-kind manual retries
     *  do not count. */
    static boolean hasOpposingManualPending(VnextCommandAttempt attempt,
                                            VnextControlIntent.Kind manualKind,
                                            VnextControlIntent.Origin manualOrigin) {
        if (attempt == null || manualKind == null || manualOrigin == null) return false;
        // A pending automatic intent never opposes here.
        if (manualOrigin != VnextControlIntent.Origin.USER
                && manualOrigin != VnextControlIntent.Origin.WIDGET) return false;
        // Kinds other than LOCK and UNLOCK never oppose anything.
        return (attempt.kind == VnextControlIntent.Kind.LOCK
                && manualKind == VnextControlIntent.Kind.UNLOCK)
                || (attempt.kind == VnextControlIntent.Kind.UNLOCK
                && manualKind == VnextControlIntent.Kind.LOCK);
    }

    static boolean shouldCancel(VnextCommandAttempt attempt,
                                boolean masterPaused,
                                boolean currentlyMoving,
                                boolean audioBtConnected) {
        // This defaults to no BLE proximity and current truth. Without audio BT, an automatic lock
        // therefore always cancels.
        return shouldCancel(attempt, masterPaused, currentlyMoving, audioBtConnected, false, true);
    }

    static boolean shouldCancel(VnextCommandAttempt attempt,
                                boolean masterPaused,
                                boolean currentlyMoving,
                                boolean audioBtConnected,
                                boolean hasBleProximity) {
        // Truth is assumed current.
        return shouldCancel(attempt, masterPaused, currentlyMoving, audioBtConnected, hasBleProximity, true);
    }

    /** Pause and stale truth always cancel. Without BLE proximity or audio BT
     *  the attempt cancels; motion cancels unless audio BT is connected. */
    static boolean shouldCancel(VnextCommandAttempt attempt,
                                boolean masterPaused,
                                boolean currentlyMoving,
                                boolean audioBtConnected,
                                boolean hasBleProximity,
                                boolean truthCurrent) {
        // Check order matters: pause and stale truth cancel before connectivity is looked at.
        // Example: moving with audio BT keeps the attempt, stationary with only BLE keeps it, and
        // moving with only BLE cancels.
        if (!isAutomaticLock(attempt)) return false;
        if (masterPaused) return true;
        if (!truthCurrent) return true;
        if (!hasBleProximity && !audioBtConnected) return true;
        return currentlyMoving && !audioBtConnected;
    }
}
