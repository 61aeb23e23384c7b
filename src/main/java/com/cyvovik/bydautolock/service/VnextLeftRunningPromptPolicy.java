/*
 * Decides whether a left-running prompt may be posted after a lock: blockReason checks its
 * conditions in a fixed order and returns the first failing one, or null.
 */
package com.cyvovik.bydautolock.service;

final class VnextLeftRunningPromptPolicy {

    static final String NO_PROMPT_ATTEMPT = "NO_PROMPT_ATTEMPT";
    static final String EPISODE_CHANGED = "EPISODE_CHANGED";
    static final String NOT_LOCKED = "NOT_LOCKED";
    static final String ALREADY_POSTED = "ALREADY_POSTED";

    private VnextLeftRunningPromptPolicy() {}

    static String blockReason(boolean armedPromptAttempted,
                              boolean armedVerifyTokenMatches,
                              boolean lockConfirmed,
                              boolean leftStillActive) {
        if (!armedPromptAttempted) return NO_PROMPT_ATTEMPT;
        if (!armedVerifyTokenMatches) return EPISODE_CHANGED;
        if (!lockConfirmed) return NOT_LOCKED;
        if (leftStillActive) return ALREADY_POSTED;
        return null;
    }

    static boolean latchPostsAfterVerify(long lockPromptVerifyToken,
                                         long armedVerifyToken,
                                         long currentVerifyToken) {
        // True only for a positive prompt token and a non-negative armed token equal to the
        // current one; e.g. 7, 3, 3 is true, 7, 3, 4 is false.
        return lockPromptVerifyToken > 0
                && armedVerifyToken >= 0
                && armedVerifyToken == currentVerifyToken;
    }
}
