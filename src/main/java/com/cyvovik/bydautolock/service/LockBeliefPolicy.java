package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.model.VehicleStatus;

/** Pure lock-belief predicates and the lock-preflight decision. */
public final class LockBeliefPolicy {

    private LockBeliefPolicy() {
    }

    // Preflight reasons; a null preflight result means the lock may proceed.
    public static final String HELD = "PREFLIGHT_LOCKED_HELD";
    public static final String RECHECK = "PREFLIGHT_LOCKED_RECHECK";

    // A read taken exactly at the anchor instant is never believed; otherwise
    // the plain freshness rule applies.
    public static boolean belief(Boolean knownLocked, long statusMs, long boardingSinceMs,
                                 long unconfirmedSinceMs, long anchorMs) {
        return statusMs != anchorMs
                && belief(knownLocked, statusMs, boardingSinceMs, unconfirmedSinceMs);
    }

    // FALSE when any opening (cabin, trunk, hood) reads OPEN; TRUE only when
    // cabin and trunk both read CLOSED; null otherwise.
    public static Boolean openingsClosedOf(VehicleStatus status) {
        if (status == null) {
            return null;
        }
        VehicleStatus.DoorOpenState cabin = status.getCabinDoorOpen();
        VehicleStatus.DoorOpenState trunk = status.getTrunkOpen();
        VehicleStatus.DoorOpenState hood = status.getHoodOpen();
        if (cabin == VehicleStatus.DoorOpenState.OPEN
                || trunk == VehicleStatus.DoorOpenState.OPEN
                || hood == VehicleStatus.DoorOpenState.OPEN) {
            return Boolean.FALSE;
        }
        // The hood need not read CLOSED. With cabin and trunk CLOSED and the hood unknown, the
        // result is still TRUE.
        return (cabin == VehicleStatus.DoorOpenState.CLOSED
                && trunk == VehicleStatus.DoorOpenState.CLOSED) ? Boolean.TRUE : null;
    }

    // Decides whether a lock request is held, must be rechecked, or may
    // proceed (null).
    public static String preflight(boolean believedLocked, long beliefMs, long floorMs,
                                   boolean lastKnownLocked, long anchorMs, long lastReadMs,
                                   long nowMs, boolean closed) {
        if (believedLocked) {
            // A belief with no timestamp cannot be dated against the anchor, so it holds without a
            // recheck.
            if (beliefMs <= 0L) {
                return HELD;
            }
            // An anchor that is zero or older than the floor counts as absent. Example: floor 5000
            // and anchor 4000 give an invalid anchor.
            boolean anchorValid = anchorMs > 0L && anchorMs >= floorMs;
            if (anchorValid && beliefMs >= anchorMs) {
                return null;
            }
            // The belief is older than a valid anchor: hold while closed, otherwise ask for a
            // fresh read.
            if (anchorValid && closed) {
                return HELD;
            }
            return RECHECK;
        }
        // Neither believed nor last known locked, so there is nothing to guard against.
        if (!lastKnownLocked) {
            return null;
        }
        if (anchorMs > 0L && closed) {
            // A read at or after the anchor keeps the hold no matter how much time has passed.
            if (lastReadMs >= anchorMs) {
                return HELD;
            }
            // Held for the first ten seconds after the anchor.
            if (nowMs - anchorMs >= 10000L) {
                return null;
            }
            return HELD;
        }
        // Last known locked, but with no anchor or not closed, the state needs a fresh read.
        return RECHECK;
    }

    // Returns the read timestamp when that read confirms the unconfirmed
    // state, else 0.
    public static long unconfirmedReadAnchorMs(boolean doorOpen, boolean closedBelieved,
                                               long readCapM, long unconfirmedSinceMs,
                                               long latchM, long selfArmM) {
        if (LockReadbackObservationPolicy.knownReadConfirmsUnconfirmed(doorOpen, closedBelieved,
                readCapM, unconfirmedSinceMs, latchM, selfArmM)) {
            return readCapM;
        }
        return 0L;
    }

    // No anchor when the first known read came after the unconfirmed instant.
    public static long unconfirmedAnchorFromFirstKnown(boolean closedBelieved,
                                                       long readCapM, long unconfirmedSinceMs,
                                                       long latchM, long selfArmM,
                                                       long firstKnownMs) {
        // Equal times still allow an anchor; only a strictly later first read refuses one.
        if (firstKnownMs > unconfirmedSinceMs) {
            return 0L;
        }
        return unconfirmedReadAnchorMs(false, closedBelieved, readCapM,
                unconfirmedSinceMs, latchM, selfArmM);
    }

    // A non-closed read contests the belief unless it predates the latch.
    public static boolean readContests(boolean closed, long clockM, long latchM) {
        return !closed && latchM > 0L
                && !LockReadbackObservationPolicy.predatesFact(clockM, latchM);
    }

    // A read is believed only if it exists, is not older than the boarding
    // anchor, and is not older than the unconfirmed instant.
    public static boolean belief(Boolean knownLocked, long statusMs, long boardingSinceMs,
                                 long unconfirmedSinceMs) {
        // All bounds are inclusive, so a read at exactly the boarding or unconfirmed time is
        // believed.
        return statusMs > 0L
                && statusMs >= boardingSinceMs
                && unconfirmedSinceMs <= statusMs;
    }

    // Bits 0-4 of the ack mask report an opening.
    public static boolean lockAckReportsOpening(int doorMask) {
        // Only the low five bits count, and a negative mask is never reported. Example: 0x20 gives
        // false, 0x21 gives true.
        return doorMask > 0 && (doorMask & 0x1F) != 0;
    }

    // A miss with no acks at all is a quiet absence.
    public static boolean lockMissQuiet(boolean drained, long ackCount) {
        // A miss that is not drained is never quiet, whatever the count.
        return drained && ackCount <= 0L;
    }

    // The post-check lock is allowed when not needed, or when doors are still
    // believed closed, the car is believed started and nothing contests it.
    public static boolean postCheckLockAllowedUnderBelief(boolean needed,
                                                          boolean closedBelieved,
                                                          boolean startsBelieved,
                                                          boolean contested) {
        return !needed || (closedBelieved && startsBelieved && !contested);
    }

    // A closed read strictly after the latch resolves the contest.
    public static boolean readResolvesContest(boolean closed, long clockM, long latchM) {
        // A latch of 0 leaves nothing to resolve. A read at exactly the latch time does not
        // resolve it.
        return closed && clockM > latchM && latchM > 0L;
    }

    public static boolean rearmAfterPostCheck(boolean healForced, boolean accepted) {
        return healForced && accepted;
    }

    // The status time becomes the boarding anchor only while driving with a
    // positive previous speed.
    public static long boardingFromStatus(boolean driving, double previousSpeedMs, long statusMs) {
        // A missing status time gives no anchor, even while driving.
        if (statusMs <= 0L) {
            return 0L;
        }
        if (driving && previousSpeedMs > 0.0) {
            return statusMs;
        }
        return 0L;
    }

    public static boolean firstKnownAfterUnconfirmed(long firstKnownMs,
                                                     long afterMs) {
        // Zero or negative times on either side give false. Equal times count as after.
        return afterMs > 0 && firstKnownMs > 0 && firstKnownMs >= afterMs;
    }
}
