/*
 * Holds back a release for a short window after a seam reset: onSeamReset arms only when no lock
 * is pending or wanted and armedFarOf100 is set, and decide returns HOLD under 10000 ms, then
 * disarms once and returns RELEASE, and PASS while unarmed.
 */
package com.cyvovik.bydautolock.service;

final class SeamApproachArmHold {

    enum Decision {
        PASS, HOLD, RELEASE
    }

    private boolean armed;
    private Decision last = Decision.PASS;

    void onSeamReset(boolean lockPendingOrWantLocked, boolean armedFarOf100) {
        armed = !lockPendingOrWantLocked && armedFarOf100;
    }

    void clear() {
        armed = false;
    }

    boolean isArmed() {
        return armed;
    }

    Decision lastDecision() {
        return last;
    }

    Decision decide(long sinceDoorMs) {
        Decision d;
        if (!armed) {
            d = Decision.PASS;
        } else if (sinceDoorMs < 10000L) {
            d = Decision.HOLD;
        } else {
            armed = false;
            d = Decision.RELEASE;
        }
        last = d;
        return d;
    }

    long updateArming(RssiWeakeningTrend trend, long previousRssi, double currentRssi,
                      long elapsedMs, long sinceLockMs) {
        Decision d = decide(sinceLockMs);
        long rssiLong = trend.update(previousRssi, currentRssi, elapsedMs);
        // During a hold, a first nonzero reading after a zero previous value is reported as 0.
        if (d == Decision.HOLD && previousRssi == 0 && rssiLong != 0) {
            return 0;
        }
        return rssiLong;
    }
}
