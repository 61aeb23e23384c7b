/*
 * Decides how a command result relates to the climate write currently inflight, checking in order
 * for an applied match, a context cancellation, a stale generation and a service-owned failure,
 * and otherwise reports no match.
 */
package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.decision.sm.State;

/** Classifies a command result against the inflight climate write. */
public final class CommandResultDisposition {
    public enum Kind {
        APPLIED,
        CONTEXT_CANCELLED,
        STALE_GENERATION,
        SERVICE_DIRECT,
        NO_MATCHING_INFLIGHT
    }

    private CommandResultDisposition() {
    }

    public static Kind resolve(boolean opSuccess,
                               State.CmdDir sentDir,
                               long sentGeneration,
                               State.CmdDir inflightDir,
                               long inflightGeneration,
                               State.CmdDir contextCancelledDir) {
        boolean matchingInflight = opSuccess && sentDir == inflightDir;
        // An inflight generation of 0 accepts any sent generation, so a matching direction always
        // counts as applied; e.g. sent generation 5 applies against inflight 0 or 5, but not
        // against 7.
        if (matchingInflight && (inflightGeneration == 0L
            || inflightGeneration == sentGeneration)) {
            return Kind.APPLIED;
        }

        // Context cancellation takes precedence over a stale generation.
        if (contextCancelledDir == inflightDir) return Kind.CONTEXT_CANCELLED;

        // Reached only when the result succeeded and directions matched but generations differed,
        // e.g. sent 5 against inflight 7.
        if (matchingInflight) return Kind.STALE_GENERATION;

        // Only a failing result for a service-owned climate inflight is handled directly.
        if (!opSuccess && isServiceOwned(inflightDir)) return Kind.SERVICE_DIRECT;

        return Kind.NO_MATCHING_INFLIGHT;
    }

    public static boolean isMatch(Kind kind) {
        return kind == Kind.APPLIED;
    }

    private static boolean isServiceOwned(State.CmdDir dir) {
        return dir == State.CmdDir.CLIMATE_ON || dir == State.CmdDir.CLIMATE_OFF;
    }
}
