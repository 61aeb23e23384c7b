package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.decision.sm.State;

/** Context guards for the engine-off prompt follow-up. */
public final class EnginePromptPolicy {
    private EnginePromptPolicy() {
    }

    /** True iff the prompt context is still live enough for a just-armed post. */
    public static boolean isPostContextValid(State state) {
        // Being near is tolerated only while no near transition is recorded; an already requested
        // engine-off always invalidates the context.
        return state != null
            && state.offPromptSent
            && state.departureConfirmed
            && (!state.near || state.lastNearTransitionMs == 0L)
            && !state.engineOffRequested;
    }

    /**
     * Return whether a delayed post token may proceed. Token identity proves the
     * delayed runnable belongs to the current prompt generation; the prompt
     * context must also still be valid.
     */
    public static boolean isPostAllowed(long tokenGeneration,
                                        long currentPromptGeneration,
                                        State state) {
        // A generation mismatch rejects the post without checking the context.
        return tokenGeneration == currentPromptGeneration && isPostContextValid(state);
    }

    /**
     * Return a cancel reason for a valid-to-invalid context edge; unavailable or
     * otherwise unchanged context yields null.
     */
    public static String postContextCancelReason(State before, State after) {
        if (before == null || after == null) return null;
        // Only a valid-to-invalid edge yields a reason, so an already invalid context is not
        // cancelled again.
        if (!isPostContextValid(before)) return null;
        if (isPostContextValid(after)) return null;
        // Near takes precedence over any other invalidating cause.
        if (after.near) return "NEAR_RETURN";
        return "PROMPT_CONTEXT_INVALID";
    }
}
