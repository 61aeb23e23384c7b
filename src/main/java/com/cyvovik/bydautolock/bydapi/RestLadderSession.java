package com.cyvovik.bydautolock.bydapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks one REST-rung fallback ladder session.
 *
 * <p>Pre-accept failures escalate through the ordered rungs. The ladder terminalizes at most once.
 * Outcomes that carry a different ladder generation, name a rung other than the current one, or
 * arrive after the terminal are ignored. All state changes are synchronized, so coalesced or
 * reordered callbacks cannot commit twice.
 */
public final class RestLadderSession {

    /** One ladder: its rungs, its terminal reason, its generation, and the command it carries. */
    private final List<CommandTransportRouter.Transport> rungs;
    private final TransportAuthority.Reason terminalReason;
    private final long generation;
    private final String commandType;
    private final String commandVin;

    /** The rung currently fired (0..rungs.size()). */
    private int attemptIndex;
    /** Set once the current rung has reported acceptance; a later pre-accept failure then ends the
     * ladder as failed instead of escalating. */
    private boolean committed;
    /** Set once the ladder has terminally reported an outcome; every later callback is ignored. */
    private boolean terminalized;

    /** The rung result the orchestration reports. */
    public enum AttemptOutcome {
        /** The rung reported success. */
        SUCCESS,
        /** A final rejection: the session terminalizes FAILED and fires no further rung. */
        FAILURE_FINAL,
        /** Rejected before acceptance: the ladder may escalate to the next rung. */
        PRE_ACCEPT_FAILURE,
        /** The rung reported acceptance; the ladder waits for its completion. */
        ACCEPTED,
        /** The outcome is unknown after sending; the ladder ends unconfirmed. */
        UNKNOWN_AFTER_SEND,
        /** The ladder was cancelled. */
        CANCELLED
    }

    /** The terminal or continuation action a reported {@link AttemptOutcome} resolves to. */
    public enum Action {
        /** The next rung should be fired now. */
        FIRE_NEXT_RUNG,
        /** The ladder terminalized as succeeded. */
        TERMINAL_SUCCESS,
        /** The ladder terminalized as failed. */
        TERMINAL_FAILURE,
        /** The ladder ended ambiguous after sending, surfaced as unconfirmed. */
        TERMINAL_UNCONFIRMED,
        /** The ladder terminalized as cancelled. */
        TERMINAL_CANCELLED,
        /** The rung accepted; the ladder awaits the rung's own completion event before any terminal. */
        AWAIT_RUNG_COMPLETION,
        /** The callback was stale, superseded or duplicate and produced no state change. */
        IGNORE_LATE
    }

    /** Ladder without a declared terminal reason. */
    public RestLadderSession(List<CommandTransportRouter.Transport> rungs,
            long generation, String commandType, String commandVin) {
        // This constructor leaves terminalReason() returning null.
        this(rungs, null, generation, commandType, commandVin);
    }

    /** Ladder with a declared terminal reason; a null rung list yields an empty ladder. */
    public RestLadderSession(List<CommandTransportRouter.Transport> orderedRungs,
            TransportAuthority.Reason declaredTerminalReason,
            long ladderGeneration, String commandType, String commandVin) {
        // The rungs are copied so that later changes to the caller's list cannot shift the rung
        // indexes that callbacks are matched against.
        this.rungs = Collections.unmodifiableList(new ArrayList<>(
                orderedRungs == null ? Collections.<CommandTransportRouter.Transport>emptyList() : orderedRungs));
        this.terminalReason = declaredTerminalReason;
        this.generation = ladderGeneration;
        this.commandType = commandType;
        this.commandVin = commandVin;
    }

    /** Builds a session from a ladder, taking over its rungs and terminal reason; a null ladder yields
     * an empty session. */
    public static RestLadderSession from(TransportAuthority.RestLadder ladder,
            long ladderGeneration, String commandType, String commandVin) {
        // A null ladder gives no rungs and no reason, so the caller should take the
        // terminalizeEmpty path.
        return new RestLadderSession(ladder == null ? null : ladder.rungs,
                ladder == null ? null : ladder.terminalReason,
                ladderGeneration, commandType, commandVin);
    }

    /** The declared ladder reason (may be null). */
    public TransportAuthority.Reason terminalReason() {
        return terminalReason;
    }

    /**
     * Generation, command type, VIN and rungs are final and set in the constructor, so their
     * getters need no lock.
     */
    public long generation() {
        return generation;
    }

    /**
     * These reads are synchronized so they see the latest writes made under the lock by
     * recordOutcome.
     */
    public synchronized int attemptIndex() {
        return attemptIndex;
    }

    /** The command type bound to this ladder. */
    public String commandType() {
        return commandType;
    }

    /** The command VIN bound to this ladder. */
    public String commandVin() {
        return commandVin;
    }

    /** Whether the ladder already terminalized. */
    public synchronized boolean isTerminalized() {
        return terminalized;
    }

    /** Whether the rung already accepted the command. */
    public synchronized boolean isCommitted() {
        return committed;
    }

    /** Whether the ladder has no rungs. */
    public boolean isEmpty() {
        return rungs.isEmpty();
    }

    /** Immutable ordered rungs owned by this session. */
    public List<CommandTransportRouter.Transport> rungs() {
        return rungs;
    }

    /** The transport of the current rung, or {@code null} once the index is past the last rung or the
     * ladder is empty. */
    public synchronized CommandTransportRouter.Transport currentRung() {
        return attemptIndex < rungs.size() ? rungs.get(attemptIndex) : null;
    }

    /** Whether another rung follows the current one. */
    public synchronized boolean hasNextRung() {
        return attemptIndex + 1 < rungs.size();
    }

    /** Empty-ladder path: reports the FAILED terminal exactly once. */
    public synchronized Action terminalizeEmpty() {
        // A non-empty ladder must end through recordOutcome, so this refuses it as well as any
        // second call.
        if (terminalized || !rungs.isEmpty()) {
            return Action.IGNORE_LATE;
        }
        terminalized = true;
        return Action.TERMINAL_FAILURE;
    }

    /** Resolves one reported rung outcome, stamped with the ladder generation it observed.
     * Returns {@link Action#IGNORE_LATE} for a stale generation, a rung other than the current one,
     * an index past the last rung, or any callback after the terminal. */
    public synchronized Action recordOutcome(long eventGeneration, int rungIndex, AttemptOutcome outcome) {
        // The bounds check also turns away every outcome on an empty ladder, whose index 0 is
        // already past the end, so such a ladder can only end through terminalizeEmpty. The index
        // check drops a late callback from a rung the ladder has already left.
        if (terminalized || eventGeneration != generation
                || rungIndex != attemptIndex || attemptIndex >= rungs.size()) {
            // A duplicate after the terminal, a stale-generation ladder, or an old/reordered rung.
            return Action.IGNORE_LATE;
        }
        switch (outcome) {
            case SUCCESS:
                terminalized = true;
                return Action.TERMINAL_SUCCESS;
            case FAILURE_FINAL:
                terminalized = true;
                return Action.TERMINAL_FAILURE;   // final rejection: terminalize, fire no rung
            case PRE_ACCEPT_FAILURE:
                // After acceptance a failure no longer escalates.
                if (committed) {
                    terminalized = true;
                    return Action.TERMINAL_FAILURE;
                }
                int next = attemptIndex + 1;
                if (next < rungs.size()) {
                    // The index only advances while a further rung exists, so on a non-empty
                    // ladder it stays within 0..size-1. For example, with three rungs a failure at
                    // index 0 moves to 1, and a failure at index 2 ends the ladder failed.
                    attemptIndex = next;
                    return Action.FIRE_NEXT_RUNG;
                }
                terminalized = true;
                return Action.TERMINAL_FAILURE;
            case ACCEPTED:
                // This does not terminalize, so a repeated ACCEPTED for the same rung returns
                // AWAIT_RUNG_COMPLETION again rather than IGNORE_LATE. Once this is set, the next
                // PRE_ACCEPT_FAILURE ends the ladder instead of escalating.
                committed = true;                  // latch the accept boundary
                return Action.AWAIT_RUNG_COMPLETION;
            case UNKNOWN_AFTER_SEND:
                // The command may have executed, so it is never resent.
                terminalized = true;
                return Action.TERMINAL_UNCONFIRMED;
            case CANCELLED:
                terminalized = true;
                return Action.TERMINAL_CANCELLED;
            // No current constant reaches this branch; any constant later added to AttemptOutcome
            // without its own case ends the ladder as failed.
            default:
                terminalized = true;
                return Action.TERMINAL_FAILURE;
        }
    }
}
