package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.model.VehicleStatus;

/**
 * Movement datum for the automatic lock. Unknown truth is treated as motion:
 * only a present speed sample that is not positive allows the lock.
 */
final class VnextMotionTruthPolicy {

    private VnextMotionTruthPolicy() {
    }

    static boolean blocksAutomaticLock(VehicleStatus status) {
        if (status == null || !status.isSpeedPresent()) return true;
        // A speed of zero or below allows the lock. A null status or missing speed blocks it.
        return status.getSpeed() > 0.0;
    }
}
