/*
 * Maps each climate readback outcome to a decision: an off reading applies off at once, while on
 * readings and failures retry until attempts run out.
 */
package com.cyvovik.bydautolock.service;

/** Fail-safe semantics for climate-session readback. */
public final class ClimateSessionReadbackPolicy {
    public static final int MAX_ATTEMPTS = 3;

    public enum Decision {
        APPLY_OFF_AND_COMPLETE,
        RETRY,
        KEEP_ON_AND_COMPLETE,
        MARK_UNKNOWN_AND_COMPLETE
    }

    private ClimateSessionReadbackPolicy() {
    }

    public static Decision onSuccess(boolean climateOn, int attempt) {
        if (!climateOn) return Decision.APPLY_OFF_AND_COMPLETE;
        return hasAttemptRemaining(attempt)
            ? Decision.RETRY
            : Decision.KEEP_ON_AND_COMPLETE;
    }

    public static Decision onFailure(int attempt) {
        return hasAttemptRemaining(attempt)
            ? Decision.RETRY
            : Decision.MARK_UNKNOWN_AND_COMPLETE;
    }

    private static boolean hasAttemptRemaining(int attempt) {
        // With attempts counted from 0, attempts 0 and 1 retry and attempt 2 completes, since 2 +
        // 1 is not below MAX_ATTEMPTS of 3.
        return attempt + 1 < MAX_ATTEMPTS;
    }
}
