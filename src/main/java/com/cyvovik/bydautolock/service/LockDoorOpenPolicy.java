package com.cyvovik.bydautolock.service;

/**
 * Pure gate for the lock-while-door-open interlock: aborts the lock ladder when the lock was not
 * acknowledged, a fresh door observation exists and the final reason carries LOCK_REJECT_CODE.
 */
public final class LockDoorOpenPolicy {

    public static final String LOCK_REJECT_CODE = "6004";

    /** A door observation older than this is not fresh. */
    public static final long DOOR_OBSERVATION_FRESH_MS = 2 * 60 * 1000L;

    private LockDoorOpenPolicy() {}

    /**
     * @param lockAcked LOCK FINAL acknowledged → the lock landed, ladder done.
     * @param finalReasonCode FINAL reason text, checked for LOCK_REJECT_CODE.
     * @param doorStateKnown a door observation exists.
     * @param doorAgeMs age of that observation (ignored when !doorStateKnown).
     */
    public static boolean abortsLadder(boolean lockAcked,
                                       String finalReasonCode,
                                       boolean doorStateKnown,
                                       long doorAgeMs) {
        if (lockAcked) return false;
        // An age of 120_000 is still fresh and 120_001 is not. A negative age never aborts.
        if (!doorStateKnown || doorAgeMs < 0 || doorAgeMs > DOOR_OBSERVATION_FRESH_MS) return false;
        // Matched as a substring anywhere in the reason. A null reason never aborts.
        return finalReasonCode != null && finalReasonCode.contains(LOCK_REJECT_CODE);
    }
}
