package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.core.vnext.VnextCommandAttempt;
import com.cyvovik.bydautolock.core.vnext.VnextControlIntent;

/**
 * A pause edge cancels a queued automatic attempt unless it is still
 * transmitting. Manual (USER/WIDGET) attempts are never canceled here.
 */
final class VnextMasterPausePolicy {

    private VnextMasterPausePolicy() {
    }

    static boolean shouldCancel(VnextCommandAttempt attempt,
                                boolean stillTransmittingAutomaticAttempt,
                                boolean pauseEdgeObserved) {
        // Kind is not checked, so queued automatic LOCK and UNLOCK both cancel. A null origin
        // counts as automatic.
        return pauseEdgeObserved
                && attempt != null
                && !stillTransmittingAutomaticAttempt
                && attempt.origin != VnextControlIntent.Origin.USER
                && attempt.origin != VnextControlIntent.Origin.WIDGET;
    }
}
