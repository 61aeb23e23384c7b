package com.cyvovik.bydautolock.service;

/**
 * Pure state machine for the near-grace promotion: grace expired with a BLE
 * departure signal, BLE reacquired, then a fresh far sample arms the
 * promotion, which a later loss may consume. Every phase is bound to a source
 * epoch; a different epoch resets it.
 */
final class VnextNearGracePromotionPolicy {

    /**
     * After invalidate(), any epoch passed in differs from this sentinel, so the next call always
     * resets the phase.
     */
    private static final long NO_EPOCH = Long.MIN_VALUE;

    private Phase phase = Phase.IDLE;
    /** Epoch in which the current phase was reached; a phase is only read by
     *  the same epoch. */
    private long sourceEpoch = NO_EPOCH;

    /**
     * Switching epoch drops whatever phase the earlier epoch had reached.
     */
    private void adoptEpoch(long epoch) {
        if (sourceEpoch != epoch) {
            sourceEpoch = epoch;
            phase = Phase.IDLE;
        }
    }

    /**
     * Every method is synchronized, so the phase and epoch change together across threads.
     */
    synchronized void markGraceExpired(boolean hasBleDepartureSignal) {
        // This uses epoch 0; mixing it with epoch-bound calls resets the phase.
        markGraceExpired(hasBleDepartureSignal, 0L);
    }

    synchronized void markGraceExpired(boolean hasBleDepartureSignal, long epoch) {
        adoptEpoch(epoch);
        // Without a departure signal this clears any pending phase, even a later one.
        phase = hasBleDepartureSignal ? Phase.NEAR_GRACE_EXPIRED : Phase.IDLE;
    }

    /** Classifies the line loss. {@code promoted} means the promotion was armed
     *  (FAR_ARMED) and neither {@code alreadyConfirmed} nor {@code nearAtLoss}
     *  holds. {@code confirmed} is {@code alreadyConfirmed} or a promotion;
     *  either consumes the pending phase. */
    synchronized Decision classifyLoss(boolean alreadyConfirmed,
                                       boolean nearAtLoss) {
        // This uses the stored epoch, so it never resets the phase.
        return classifyLoss(alreadyConfirmed, nearAtLoss, sourceEpoch);
    }

    synchronized Decision classifyLoss(boolean alreadyConfirmed,
                                       boolean nearAtLoss,
                                       long epoch) {
        adoptEpoch(epoch);
        boolean promoted = !nearAtLoss
                && phase == Phase.FAR_ARMED
                && !alreadyConfirmed;
        boolean confirmed = alreadyConfirmed || promoted;
        // A loss with nearAtLoss and no confirmation leaves the phase pending.
        if (promoted || alreadyConfirmed) phase = Phase.IDLE;
        return new Decision(confirmed, nearAtLoss, promoted);
    }

    synchronized void onNear() {
        // This clears the phase but keeps the epoch.
        phase = Phase.IDLE;
    }

    synchronized void onAudioBtConnected() {
        phase = Phase.IDLE;
    }

    synchronized void onBleReacquired() {
        onBleReacquired(sourceEpoch);
    }

    synchronized void onBleReacquired(long epoch) {
        adoptEpoch(epoch);
        // Reacquisition advances only from NEAR_GRACE_EXPIRED; out-of-order events change nothing.
        if (phase == Phase.NEAR_GRACE_EXPIRED) {
            phase = Phase.REACQUIRED_AWAITING_FAR;
        }
    }

    synchronized void onFreshFar(long epoch) {
        adoptEpoch(epoch);
        if (phase == Phase.REACQUIRED_AWAITING_FAR) {
            // FAR_ARMED is reachable only after reacquisition in the same epoch.
            phase = Phase.FAR_ARMED;
        }
    }

    /** Descarta a fase pendente e o epoch. */
    synchronized void invalidate() {
        phase = Phase.IDLE;
        sourceEpoch = NO_EPOCH;
    }

    /** @return true when any phase other than IDLE is pending. */
    synchronized boolean isPending() {
        return phase != Phase.IDLE;
    }

    private enum Phase {
        IDLE,
        NEAR_GRACE_EXPIRED,
        REACQUIRED_AWAITING_FAR,
        FAR_ARMED,
    }

    static final class Decision {
        final boolean confirmed;
        final boolean nearAtLoss;
        final boolean promoted;

        Decision(boolean confirmed, boolean nearAtLoss, boolean promoted) {
            this.confirmed = confirmed;
            this.nearAtLoss = nearAtLoss;
            this.promoted = promoted;
        }
    }
}
