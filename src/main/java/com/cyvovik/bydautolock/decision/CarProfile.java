package com.cyvovik.bydautolock.decision;

/**
 * Per-model post-command timings, passed as plain numbers.
 */
public final class CarProfile {
    /** Fallback profile for models without their own timings. */
    public static final CarProfile DEFAULT = new CarProfile(/*walkAwayLockDwellMs*/ 0L,
            /*unlockSettleMs*/ 0L);

    /**
     * Matched with exact, case-sensitive equals. Any other string, including null, gets DEFAULT.
     */
    public static final String MODEL_SEALION_7 = "BYD SEALION 7";
    /** SEALION 7 timings. */
    private static final CarProfile SEALION_7 = new CarProfile(2000L, 1500L);

    /** Lock dwell after walking away, in ms. */
    public final long walkAwayLockDwellMs;
    /** Settle delay after an unlock, in ms. */
    public final long unlockSettleMs;

    public CarProfile(long walkAwayLockDwellMs, long unlockSettleMs) {
        this.walkAwayLockDwellMs = walkAwayLockDwellMs;
        this.unlockSettleMs = unlockSettleMs;
    }

    /**
     * Returns shared instances rather than new ones. The fields are final, so callers cannot alter
     * them.
     */
    public static CarProfile forModel(String model) {
        if (MODEL_SEALION_7.equals(model)) return SEALION_7;
        return DEFAULT;
    }
}
