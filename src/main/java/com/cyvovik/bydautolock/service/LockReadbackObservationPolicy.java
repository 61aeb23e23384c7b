/*
 * Static rules that compare a lock-state readback with the believed locked state, label a
 * self-driven lock change, decide when a closed read confirms an unconfirmed state, and turn a
 * classification into a log tag. A null readback, or one equal to the belief, is NONE. A mismatch
 * is CHANGE when a command intent or a recently delivered command accounts for it, and CONFLICT
 * otherwise.
 */
package com.cyvovik.bydautolock.service;

public final class LockReadbackObservationPolicy {

    public enum Kind { NONE, CHANGE, CONFLICT }

    private LockReadbackObservationPolicy() {
    }

    @Deprecated
    public static Kind classify(
            Boolean observed,
            boolean me,
            boolean recentIntent,
            long intentAt,
            long nowMs,
            long ownCommandMs) {
        if (observed == null || observed.booleanValue() == me) {
            return Kind.NONE;
        }
        if (recentIntent) {
            return Kind.CHANGE;
        }
        // Example: intentAt 1000, nowMs 4000 and ownCommandMs 5000 give 3000 <= 5000, so CHANGE.
        // An intentAt of 0 skips this window.
        if (intentAt > 0 && nowMs - intentAt <= ownCommandMs) {
            return Kind.CHANGE;
        }
        return Kind.CONFLICT;
    }

    public static Kind classify(
            Boolean observed,
            boolean me,
            boolean anyIntent,
            long lastDeliveredAt,
            long nowMs,
            long ownCommandMs,
            boolean before,
            boolean after) {
        if (observed == null || observed.booleanValue() == me) {
            return Kind.NONE;
        }
        // An intent accounts for the mismatch only when the belief differs from after. For
        // example, me=true, after=false and observed=false give CHANGE.
        if (anyIntent && me != after) {
            return Kind.CHANGE;
        }
        // Without such an intent, a command delivered inside the ownCommandMs window accounts for
        // the mismatch only if me differs from before.
        if (lastDeliveredAt > 0
                && nowMs - lastDeliveredAt <= ownCommandMs
                && me != before) {
            return Kind.CHANGE;
        }
        return Kind.CONFLICT;
    }

    public static String selfActionOf(boolean before, boolean after, int gear, long sinceMs) {
        if (!before && after && gear == 3) {
            return "SELF_LOCK_DRIVE";
        }
        // Only an unlock with sinceMs in 0..5000 inclusive counts. A negative sinceMs falls
        // through to "?".
        if (before && !after && sinceMs >= 0L && sinceMs <= 5000L) {
            return "SELF_UNLOCK_POWEROFF";
        }
        return "?";
    }

    /**
     * A closed read confirms the unconfirmed state when it was taken at or after that instant and
     * predates neither the opening latch nor the self-arm time. A door seen open never confirms.
     */
    public static boolean knownReadConfirmsUnconfirmed(boolean doorOpen, boolean closedBelieved,
                                                       long readCapM, long unconfirmedSinceMs,
                                                       long latchM, long selfArmM) {
        return !doorOpen && closedBelieved && readCapM > 0L
                && readCapM >= unconfirmedSinceMs
                && !predatesFact(readCapM, latchM)
                && !predatesFact(readCapM, selfArmM);
    }

    /** A read predates a fact when it was taken strictly before it; no fact (0) is never predated. */
    public static boolean predatesFact(long clockM, long factM) {
        return factM > 0L && clockM < factM;
    }

    /**
     * Any kind other than CHANGE or CONFLICT, including NONE, maps to the stable tag. A null kind
     * throws NullPointerException from the switch.
     */
    public static String tag(Kind kind) {
        switch (kind) {
            case CHANGE:
                return "OBS|LOCK_READBACK_CHANGE";
            case CONFLICT:
                return "OBS|LOCK_READBACK_CONFLICT";
            default:
                return "OBS|LOCK_READBACK_STABLE";
        }
    }
}
