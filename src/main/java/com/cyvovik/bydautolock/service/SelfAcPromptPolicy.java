package com.cyvovik.bydautolock.service;

/**
 * Pure policy for the self-initiated-AC prompt.
 */
final class SelfAcPromptPolicy {

    /** Prompt auto-dismiss age. */
    static final long PROMPT_DISMISS_MS = 60_000L;

    /** Lifetime of the self-AC mark. */
    static final long MARK_TTL_MS = 10 * 60_000L;

    private SelfAcPromptPolicy() {}

    /** Same rule as shouldAutoDismiss. */
    static boolean shouldSuppressReminder(long markSetElapsedMs,
                                          boolean promptVisible,
                                          long nowElapsedMs) {
        // Delegation keeps suppression and auto-dismiss always in agreement.
        return shouldAutoDismiss(markSetElapsedMs, promptVisible, nowElapsedMs);
    }

    /** True while a visible prompt's mark is at most MARK_TTL_MS old; a negative age
     *  (mark newer than now) never counts. */
    static boolean shouldAutoDismiss(long markSetElapsedMs,
                                     boolean promptVisible,
                                     long nowElapsedMs) {
        // An unset mark or a hidden prompt never triggers.
        if (markSetElapsedMs <= 0 || !promptVisible) {
            return false;
        }
        long elapsed = nowElapsedMs - markSetElapsedMs;
        if (elapsed < 0) {
            return false;
        }
        // Example: mark at 1000 is still true at 601000 (elapsed 600000) and false at 601001.
        return elapsed <= MARK_TTL_MS;
    }
}
