/*
 * Decides from the last answer and last event times whether a locked state passes, waits, or needs
 * a recheck. Unlocked states always pass.
 */
package com.cyvovik.bydautolock.service;

public final class LockedRecheckPolicy {

    public static final long RECHECK_INTERVAL_MS = 120_000L;

    public static final long ANSWER_WAIT_MS = 10_000L;

    public enum Decision { PASS, RECHECK, HOLD }

    private LockedRecheckPolicy() {
    }

    public static Decision decide(boolean locked, long lastAnswerAt, long lastEventAt, long now) {
        if (!locked) {
            return Decision.PASS;
        }
        if (lastAnswerAt > 0 && now - lastAnswerAt < RECHECK_INTERVAL_MS) {
            // Example: answer at 100000 and now 115000. An event at or after 100000 holds;
            // otherwise 15000 >= 10000 passes. At now 105000 it still holds, and with no answer or
            // one 120000+ old it rechecks.
            if (lastEventAt >= lastAnswerAt) {
                return Decision.HOLD;
            }
            return (now - lastAnswerAt) >= ANSWER_WAIT_MS ? Decision.PASS : Decision.HOLD;
        }
        return Decision.RECHECK;
    }
}
