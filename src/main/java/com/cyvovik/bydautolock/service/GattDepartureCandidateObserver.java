/*
 * Translates one step of the core state machine into the inputs of a
 * GattDepartureCandidateMachine. It derives lock belief, pending lock and the in-flight lock
 * generation from the before and after states, and scans the emitted commands for the fast
 * SUSTAINED_FAR timer. A failed automatic lock is routed back to the machine, which returns a
 * PENDING candidate to IDLE only when it owns that generation. updateNearEpisodeToken keeps no
 * state of its own, so the caller must store its return value and pass it back on the next step.
 */
package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.decision.sm.Command;
import com.cyvovik.bydautolock.decision.sm.Event;
import com.cyvovik.bydautolock.decision.sm.State;

import java.util.List;

/**
 * Feeds core transitions into a [GattDepartureCandidateMachine] and tracks the
 * near-episode token.
 */
public final class GattDepartureCandidateObserver {

    private GattDepartureCandidateObserver() {}

    /**
     * Feed one core transition into [machine], and report a failed automatic lock command
     * that was in flight before the step.
     */
    public static void observe(
            GattDepartureCandidateMachine machine,
            boolean farConfirmArmed,
            State coreBeforeStep,
            State coreAfterStep,
            List<Command> commands,
            Event publicEvent,
            long nowMs
    ) {
        // A null after-state counts as no far-confirm deadline, which with no lock pending lets a
        // PENDING candidate fall back to IDLE.
        long deadline = coreAfterStep == null ? 0L : coreAfterStep.farConfirmDeadlineMs;
        // fastFarScheduled also requires farConfirmArmed, so a fast timer alone never moves ARMED
        // to PENDING. lockPending is true for a confirmed pending lock or for a LOCK command in
        // flight. The generation is 0 unless a LOCK command is in flight after the step, so the
        // machine adopts nothing otherwise.
        machine.onCoreTransition(
                farConfirmArmed,
                farConfirmArmed && emittedFastSustainedFar(commands),
                deadline,
                coreBeforeStep != null && coreBeforeStep.lockBelief == State.LockBelief.LOCKED,
                coreAfterStep != null && coreAfterStep.lockBelief == State.LockBelief.LOCKED,
                coreAfterStep != null && (coreAfterStep.confirmedLockPending
                        || coreAfterStep.cmdInFlight && coreAfterStep.cmdInFlightDir == State.CmdDir.LOCK),
                coreAfterStep != null && coreAfterStep.cmdInFlight
                        && coreAfterStep.cmdInFlightDir == State.CmdDir.LOCK
                        ? coreAfterStep.cmdInFlightGeneration : 0L,
                nowMs
        );
        if (publicEvent instanceof Event.CommandFailed) {
            Event.CommandFailed failed = (Event.CommandFailed) publicEvent;
            // The generation must equal the LOCK command in flight before the step, and that
            // command must not be user-initiated. Failures of older locks or user locks therefore
            // leave the candidate alone.
            if (failed.commandKind == Event.CommandKind.LOCK
                    && coreBeforeStep != null
                    && coreBeforeStep.cmdInFlight
                    && coreBeforeStep.cmdInFlightDir == State.CmdDir.LOCK
                    && coreBeforeStep.cmdInFlightOrigin != Command.DoorOrigin.USER
                    && failed.generation == coreBeforeStep.cmdInFlightGeneration
                    // Skip failures of a lock the core itself cancelled.
                    && coreBeforeStep.contextCanceledAckDir != State.CmdDir.LOCK) {
                machine.onLockAttemptFailed(failed.generation);
            }
        }
    }

    /**
     * Updates the near-episode token. It is cleared when {@code unlockedThisEpisode} drops or
     * a lock is authoritatively confirmed, and set when the car becomes near or an
     * auto-approach unlock is emitted while near.
     */
    public static boolean updateNearEpisodeToken(
            boolean currentToken,
            State before,
            State after,
            Event publicEvent,
            List<Command> commands
    ) {
        // With either state missing there is nothing to compare, so the token passes through
        // unchanged.
        if (before == null || after == null) {
            return currentToken;
        }
        boolean token = currentToken;
        // Clearing runs before the two setting checks. A step that ends the episode and also turns
        // near, or emits an approach unlock while near, therefore leaves the token set.
        if (episodeEnded(before, after, publicEvent)) {
            token = false;
        }
        if (!before.near && after.near) {
            token = true;
        }
        if (after.near && emitsAutoApproachUnlock(commands)) {
            token = true;
        }
        return token;
    }

    private static boolean episodeEnded(State before, State after, Event publicEvent) {
        if (before.unlockedThisEpisode && !after.unlockedThisEpisode) {
            return true;
        }
        return isAuthoritativeLockConfirmation(before, publicEvent);
    }

    private static boolean isAuthoritativeLockConfirmation(State before, Event publicEvent) {
        if (publicEvent instanceof Event.CommandAcked) {
            Event.CommandAcked acked = (Event.CommandAcked) publicEvent;
            // An ack confirms only when its positive generation matches the LOCK command that was
            // in flight before the step.
            return acked.commandKind == Event.CommandKind.LOCK
                    && acked.generation > 0L
                    && before.cmdInFlight
                    && before.cmdInFlightDir == State.CmdDir.LOCK
                    && acked.generation == before.cmdInFlightGeneration;
        }
        // An observed manual lock counts when it reports locked.
        if (publicEvent instanceof Event.ManualLockObserved) {
            return ((Event.ManualLockObserved) publicEvent).locked;
        }
        return false;
    }

    /**
     * Only unlocks with AUTO_APPROACH origin count, and a null command list counts as none.
     */
    private static boolean emitsAutoApproachUnlock(List<Command> commands) {
        if (commands == null) return false;
        for (Command command : commands) {
            if (command instanceof Command.Unlock
                    && ((Command.Unlock) command).origin == Command.DoorOrigin.AUTO_APPROACH) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the step scheduled a SUSTAINED_FAR timer with the 2 s fast delay
     * ([GattDepartureCandidateMachine.FAST_DELAY_MS]).
     */
    private static boolean emittedFastSustainedFar(List<Command> commands) {
        if (commands == null) {
            return false;
        }
        for (Command command : commands) {
            if (command instanceof Command.ScheduleTimer) {
                Command.ScheduleTimer timer = (Command.ScheduleTimer) command;
                // The delay must match exactly, so a SUSTAINED_FAR timer scheduled with any other
                // delay is not treated as a departure candidate.
                if (timer.timerKind == Command.TimerKind.SUSTAINED_FAR
                        && timer.delayMs == GattDepartureCandidateMachine.FAST_DELAY_MS) {
                    return true;
                }
            }
        }
        return false;
    }
}
