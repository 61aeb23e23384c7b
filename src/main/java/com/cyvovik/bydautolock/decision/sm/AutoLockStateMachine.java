/*
 * A pure reducer for automatic car door locking and climate control: each call takes the current
 * State, one Event and the caller's clock, and returns the next State plus the Commands to carry
 * out. reduce sends each event kind to its own handler, and each handler builds a new State from
 * toBuilder. Handlers that may send commands work through a Gate, which keeps the in-flight
 * command, the pending intent and the command epoch next to the builder. Departure locks are
 * rarely sent at once: handlers arm a SUSTAINED_FAR dwell with a deadline, and onTick locks,
 * defers or drops it when the deadline passes. At most one door or climate command is in flight at
 * a time; a second request waits as the pending intent, and reevaluatePending replays it when the
 * in-flight command is acked or fails.
 */
package com.cyvovik.bydautolock.decision.sm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static members and cannot be instantiated, so all state lives in the State objects
 * passed in and returned.
 */
public final class AutoLockStateMachine {
    /**
     * Standard departure dwell in milliseconds: the delay before a tick may lock, and the period
     * by which onTick pushes the deadline back when it defers.
     */
    public static final long LOCK_CONFIRM_DELAY_MS = 10_000L;
    /**
     * Short dwell used when the departure candidate is CONFIRMED_DEPARTURE, where steps and a
     * weakening signal already back the departure.
     */
    public static final long LOCK_CONFIRM_FAST_DELAY_MS = 2_000L;
    /**
     * Serves two purposes: the automatic-lock block after a lock fails with code 6004, and the
     * quiet period after a positive speed reading during which fire refuses automatic locks.
     */
    public static final long AUTO_LOCK_RETRY_BACKOFF_MS = 30_000L;
    /**
     * Minimum time a weakening RSSI trend must last before it counts as a departure outside the
     * PARKED regime.
     */
    public static final long DEPARTURE_WEAKENING_MIN_MS = 1_500L;
    /**
     * Shorter minimum weakening time used in the PARKED regime.
     */
    public static final long PARKED_DEPARTURE_WEAKENING_MIN_MS = 900L;
    /**
     * Window after the boarding anchor in which onTick defers a far-only lock while the engine
     * runs, leaving time for audio Bluetooth to connect.
     */
    public static final long BOARDING_AUDIO_BT_GRACE_MS = 15_000L;
    /**
     * Long dwell armed when BLE is lost outside the PARKED regime and the loss is not confirmed by
     * grace.
     */
    public static final long ENGINE_ON_ABSENCE_CONFIRM_MS = 45_000L;
    /**
     * Maximum gap between a near transition and a later observed LOCKED belief for fire to treat
     * the car as already locked on arrival.
     */
    public static final long LOCK_OBSERVATION_RECENCY_MS = 2 * 60_000L;
    /**
     * Length of the window after an uncertain lock failure during which approach unlocks are
     * suppressed and user unlocks stay wanted.
     */
    public static final long LOCK_OUTCOME_UNKNOWN_SUPPRESS_MS = 2 * 60_000L;
    /**
     * How long the lowest recent RSSI (the approach trough) is kept for the rise-based lock veto.
     */
    public static final long APPROACH_TROUGH_WINDOW_MS = 20_000L;
    /**
     * A rise of at least this many dB from the trough to the latest sample vetoes automatic locks.
     */
    public static final int APPROACH_RISE_VETO_DB = 8;
    /**
     * A physical step cluster counts as departure evidence only within this many milliseconds of
     * its last step.
     */
    public static final long PHYSICAL_STEP_CLUSTER_FRESH_MS = 2_000L;
    /**
     * An approach unlock needs a near transition no older than this.
     */
    public static final long APPROACH_NEAR_FRESH_MS = 30_000L;
    /**
     * A weakening trend held this long while near blocks approach unlocks.
     */
    public static final long APPROACH_DEPARTURE_TREND_MS = 3_000L;
    /**
     * Maximum age of an RSSI sample for it to count as a fresh far reading.
     */
    public static final long FAR_SAMPLE_FRESH_MS = 15_000L;
    /**
     * Cooldown set each time a command is emitted and after most failures; allowUnlock refuses
     * while it runs.
     */
    public static final long COOLDOWN_MS = 3_000L;
    public static final long DRIVE_VETO_MS = 30_000L;
    /**
     * Minimum time between the engine-off prompt and its single reminder.
     */
    public static final long ENGINE_OFF_REMINDER_MIN_MS = 60_000L;
    /**
     * Length of the lens window opened by a fresh auto-start climate-on ack; onTick closes it once
     * it expires.
     */
    public static final long LENS_WINDOW_MS = 180_000L;
    /**
     * Step count that meets the lock and approach thresholds in onStep and that a physical step
     * cluster must reach.
     */
    public static final int LOCK_STEP_COUNT = 5;
    public static final long LOCK_STEP_WINDOW_MS = 6_000L;
    /**
     * Countdown after an auto-start lock before the app turns climate off; arriving near cancels
     * it.
     */
    public static final long OFF_CANCEL_WINDOW_MS = 8_000L;
    /**
     * Shared immutable empty command list, returned for every result that emits nothing.
     */
    private static final List<Command> NONE = Collections.emptyList();

    private AutoLockStateMachine() {}

    /**
     * Entry point: each call handles exactly one event and returns a fresh Result; the caller must
     * feed the returned state into the next call. The casts rely on each Event.kind matching its
     * Event subclass.
     */
    public static Result reduce(State s, Event e, long nowMs) {
        switch (e.kind) {
            case PROXIMITY_CHANGED: return onProximity(s, (Event.ProximityChanged) e, nowMs);
            case RSSI_SAMPLE:       return onRssi(s, (Event.RssiSample) e, nowMs);
            case BLE_SIGNAL_LOST:   return onBleLost(s, (Event.BleSignalLost) e, nowMs);
            case BLE_REACQUIRED:    return onBleReacquired(s, (Event.BleReacquired) e, nowMs);
            case STEP_DETECTED:     return onStep(s, (Event.StepDetected) e, nowMs);
            // Motion and stationary events are accepted but leave state and commands as they are.
            case MOTION_DETECTED:   return noChange(s);
            case STATIONARY_ENTERED: return noChange(s);
            case AUDIO_BT_CONNECTED: return onBtConnected(s, nowMs);
            case AUDIO_BT_DISCONNECTED: return onBtDisconnected(s, nowMs);
            case VEHICLE_STATUS_OBSERVED: return onVehicleStatus(s, (Event.VehicleStatusObserved) e, nowMs);
            case MANUAL_LOCK_OBSERVED: return onManualLockObserved(s, (Event.ManualLockObserved) e, nowMs);
            case MANUAL_CLIMATE_OBSERVED: return onManualClimateObserved(s, (Event.ManualClimateObserved) e);
            case COMMAND_ACKED:     return onCommandAcked(s, (Event.CommandAcked) e, nowMs);
            case COMMAND_FAILED:    return onCommandFailed(s, (Event.CommandFailed) e, nowMs);
            case NOTIFICATION_ACTION_TAPPED: return onTap(s, (Event.NotificationActionTapped) e, nowMs);
            case TICK:              return onTick(s, nowMs);
            case SETTINGS:          return onSettings(s, (Event.Settings) e);
            default: return noChange(s);
        }
    }

    /**
     * Returns the incoming state object itself rather than a rebuilt copy.
     */
    private static Result noChange(State s) { return new Result(s, NONE); }

    /**
     * Occupancy here reads only the live connection flag; audioBtOccupancyVeto is written in many
     * places but is not consulted by this check.
     */
    private static boolean audioBtOccupancyActive(State s) {
        return s.audioBtConnected;
    }

    /**
     * True while the drive latch is set or the state reports an active drive veto at nowMs.
     */
    private static boolean driveSafetyActive(State s, long nowMs) {
        return s.driveLatch || s.driveVetoActive(nowMs);
    }

    /**
     * A zero deadline means no block, and the block ends exactly at the deadline: blocked until
     * 40_000 and now 40_000 gives false.
     */
    private static boolean automaticLockRetryBlocked(State s, long nowMs) {
        return s.autoLockRetryBlockedUntilMs > 0L && nowMs < s.autoLockRetryBlockedUntilMs;
    }

    /**
     * Vetoes automatic locks while the signal is climbing back from a recent low, which suggests
     * the phone is coming back. Integer.MIN_VALUE marks a missing sample. Example: trough -85 at
     * 100_000 and latest -76 at 110_000 gives a rise of 9, so the lock is vetoed; at 121_000 the
     * trough is more than 20_000 ms old and no veto applies.
     */
    private static boolean approachingLockVeto(State s, long nowMs) {
        if (s.approachTroughRssi == Integer.MIN_VALUE
                || s.lastFilteredRssi == Integer.MIN_VALUE
                || s.approachTroughMs <= 0L) {
            return false;
        }
        if (nowMs - s.approachTroughMs > APPROACH_TROUGH_WINDOW_MS) {
            return false;
        }
        return s.lastFilteredRssi - s.approachTroughRssi >= APPROACH_RISE_VETO_DB;
    }

    /**
     * Uses the stored kind when one is set; otherwise a pending dwell is classified by whether a
     * BLE loss backs it, and with no dwell the kind is NONE.
     */
    private static State.DepartureCandidateKind candidateKind(State s) {
        if (s.departureCandidateKind != State.DepartureCandidateKind.NONE) {
            return s.departureCandidateKind;
        }
        if (!s.lockConfirmPending) {
            return State.DepartureCandidateKind.NONE;
        }
        return s.farBackstopFromBleLost
                ? State.DepartureCandidateKind.BLE_ABSENCE
                : State.DepartureCandidateKind.FAR_ONLY;
    }

    /**
     * The boarding grace counts from the last NEAR event, and falls back to the last near
     * transition when no anchor was recorded.
     */
    private static long boardingGraceAnchor(State s) {
        return s.boardingAnchorMs > 0L ? s.boardingAnchorMs : s.lastNearTransitionMs;
    }

    /**
     * Mutable working copy for one reduce call. The in-flight and pending fields mirror the State
     * so helpers can read and change them without building a State, and snapshot writes them back
     * into the builder. A Gate must not outlive the call that created it.
     */
    private static final class Gate {
        final List<Command> out = new ArrayList<>();
        final State.Builder b;
        final boolean autoLockOnDeparture;
        /**
         * Captured before the handler runs, so a speed timestamp written during this same event
         * does not feed the speed veto in fire.
         */
        final long lastSpeedPositiveMsAtEntry;
        boolean cmdInFlight;
        State.CmdDir cmdInFlightDir;
        Command.DoorOrigin cmdInFlightOrigin;
        long cmdInFlightGeneration;
        boolean cmdFailLadder;
        State.CmdDir pendingIntent;
        Command.DoorOrigin pendingIntentOrigin;
        /**
         * Counter raised for each emitted command; its new value becomes that command's
         * generation, which acks and failures must echo to be matched.
         */
        long commandEpoch;

        Gate(State s) {
            b = s.toBuilder();
            autoLockOnDeparture = s.autoLockOnDeparture;
            lastSpeedPositiveMsAtEntry = s.lastSpeedPositiveMs;
            cmdInFlight = s.cmdInFlight;
            cmdInFlightDir = s.cmdInFlightDir;
            cmdInFlightOrigin = s.cmdInFlightOrigin;
            cmdInFlightGeneration = s.cmdInFlightGeneration;
            cmdFailLadder = s.cmdFailLadder;
            pendingIntent = s.pendingIntent;
            pendingIntentOrigin = s.pendingIntentOrigin;
            commandEpoch = s.commandEpoch;
        }

        /**
         * Resets the mirrored fields and the builder together, including the fail ladder.
         * cmdInFlightStartMs is left as it was, so callers reset it themselves where it matters.
         */
        void clearInFlight() {
            cmdInFlight = false;
            cmdInFlightDir = State.CmdDir.NONE;
            cmdInFlightOrigin = Command.DoorOrigin.SYSTEM;
            cmdInFlightGeneration = 0L;
            cmdFailLadder = false;
            b.cmdInFlight(false).cmdInFlightDir(State.CmdDir.NONE)
                    .cmdInFlightOrigin(Command.DoorOrigin.SYSTEM)
                    .cmdInFlightGeneration(0L).cmdFailLadder(false);
        }

        void setPending(State.CmdDir d) {
            setPending(d, Command.DoorOrigin.SYSTEM);
        }

        /**
         * A NONE or null origin becomes SYSTEM. Clearing with NONE is never blocked, but a
         * non-user intent cannot overwrite a user intent: with a pending USER UNLOCK,
         * setPending(LOCK, SYSTEM) leaves the UNLOCK in place.
         */
        void setPending(State.CmdDir d, Command.DoorOrigin origin) {
            if (d == State.CmdDir.NONE || origin == null) {
                origin = Command.DoorOrigin.SYSTEM;
            }
            // An automatic intent never replaces a pending user intent.
            if (d != State.CmdDir.NONE
                    && pendingIntent != State.CmdDir.NONE
                    && pendingIntentOrigin == Command.DoorOrigin.USER
                    && origin != Command.DoorOrigin.USER) {
                return;
            }
            pendingIntent = d;
            pendingIntentOrigin = origin;
            b.pendingIntent(d).pendingIntentOrigin(pendingIntentOrigin);
        }

        void setFailLadder(boolean v) { cmdFailLadder = v; b.cmdFailLadder(v); }

        /**
         * Copies the mirrored fields into the builder and builds. The gate stays usable
         * afterwards, so handlers can pass a snapshot to reevaluatePending and keep emitting.
         */
        State snapshot() {
            b.cmdInFlight(cmdInFlight).cmdInFlightDir(cmdInFlightDir)
                    .cmdInFlightOrigin(cmdInFlightOrigin).cmdInFlightGeneration(cmdInFlightGeneration)
                    .cmdFailLadder(cmdFailLadder)
                    .pendingIntent(pendingIntent).pendingIntentOrigin(pendingIntentOrigin)
                    .commandEpoch(commandEpoch);
            return b.build();
        }

        /**
         * Builds the final state; the command list is used only when something was emitted,
         * otherwise the shared empty list is returned.
         */
        Result result() {
            State ns = snapshot();
            return out.isEmpty() ? new Result(ns, NONE) : new Result(ns, out);
        }
    }

    /**
     * Convenience overload for automatic (SYSTEM) requests.
     */
    private static boolean fire(Gate g, State.CmdDir d, long nowMs) {
        return fire(g, d, Command.DoorOrigin.SYSTEM, nowMs);
    }

    private static boolean fire(Gate g, State.CmdDir d, Command.DoorOrigin origin, long nowMs) {
        return fire(g, d, origin, nowMs, false);
    }

    /**
     * Sends a command or stores it as pending, returning true only when a command was emitted.
     * Each veto below applies only to automatic LOCK requests; user locks, unlocks and climate
     * commands go straight to the in-flight check. A false result can mean either vetoed or
     * deferred as the pending intent.
     */
    private static boolean fire(
            Gate g, State.CmdDir d, Command.DoorOrigin origin, long nowMs,
            boolean fastDepartureLock) {
        if (d == State.CmdDir.NONE) {
            return false;
        }
        if (d == State.CmdDir.LOCK && origin != Command.DoorOrigin.USER && !g.autoLockOnDeparture) {
            return false;
        }
        // Builds from the gate's builder so the vetoes see changes made earlier in this event,
        // such as directional proof set in onStep just before firing.
        State current = g.b.build();
        if (d == State.CmdDir.LOCK && origin != Command.DoorOrigin.USER && automaticLockRetryBlocked(current, nowMs)) {
            return false;
        }
        // A connected audio Bluetooth blocks an automatic lock unless the caller asked for a fast
        // departure lock and the current state proves a fast directional departure.
        if (d == State.CmdDir.LOCK && origin != Command.DoorOrigin.USER && current.audioBtConnected
                && (!fastDepartureLock
                || !hasFastDirectionalDeparture(current, current.regime(nowMs), nowMs))) {
            return false;
        }
        // Detects a LOCKED belief that came from an observation rather than a command (newer than
        // lastCommandBeliefMs) within two minutes after arriving near. Example: near at 100_000,
        // LOCKED observed at 160_000 with no later command belief: the gap of 60_000 is within
        // 120_000, so automatic locks are skipped.
        boolean recentNearLockObservation =
                current.lockBelief == State.LockBelief.LOCKED
                        && current.lockBeliefMs > 0L
                        && current.lockBeliefMs > current.lastCommandBeliefMs
                        && current.lastNearTransitionMs > 0L
                        && current.lockBeliefMs >= current.lastNearTransitionMs
                        && current.lockBeliefMs - current.lastNearTransitionMs
                        <= LOCK_OBSERVATION_RECENCY_MS;
        if (d == State.CmdDir.LOCK && origin != Command.DoorOrigin.USER && recentNearLockObservation) {
            return false;
        }
        // An automatic lock is refused within 30 seconds of the last positive speed reading,
        // measured from the value held before this event.
        if (d == State.CmdDir.LOCK && origin != Command.DoorOrigin.USER
                && g.lastSpeedPositiveMsAtEntry > 0L
                && nowMs - g.lastSpeedPositiveMsAtEntry < AUTO_LOCK_RETRY_BACKOFF_MS) {
            return false;
        }
        if (d == State.CmdDir.LOCK && origin != Command.DoorOrigin.USER
                && approachingLockVeto(current, nowMs)) {
            return false;
        }
        // Only one command may be in flight; a new request becomes the pending intent, subject to
        // the user-intent rule in setPending.
        if (g.cmdInFlight) { g.setPending(d, origin); return false; }
        emit(g, d, origin, nowMs);
        return true;
    }

    /**
     * Marks the command in flight, starts the 3-second cooldown and clears any context-cancel
     * marker. A late result for the canceled command then fails the generation match in the ack
     * and fail handlers and is ignored.
     */
    private static void emit(Gate g, State.CmdDir d, Command.DoorOrigin origin, long nowMs) {
        g.cmdInFlight = true; g.cmdInFlightDir = d; g.cmdInFlightOrigin = origin != null ? origin : Command.DoorOrigin.SYSTEM;
        g.commandEpoch += 1L;
        g.cmdInFlightGeneration = g.commandEpoch;
        g.b.cmdInFlight(true).cmdInFlightDir(d)
                .cmdInFlightOrigin(g.cmdInFlightOrigin)
                .cmdInFlightGeneration(g.cmdInFlightGeneration)
                .cmdInFlightStartMs(nowMs)
                .contextCanceledAckDir(State.CmdDir.NONE)
                .contextCanceledAckGeneration(0L)
                .commandEpoch(g.commandEpoch)
                .cooldownUntilMs(nowMs + COOLDOWN_MS);
        // d is never NONE here because fire returns early for NONE, so commandFor returns a real
        // command.
        g.out.add(commandFor(d, g.cmdInFlightOrigin, g.cmdInFlightGeneration));
    }

    /**
     * Only lock/unlock and climate on/off count as opposing pairs; a lock and a climate command do
     * not oppose.
     */
    private static boolean isOpposing(State.CmdDir a, State.CmdDir b) {
        return (a == State.CmdDir.LOCK && b == State.CmdDir.UNLOCK)
            || (a == State.CmdDir.UNLOCK && b == State.CmdDir.LOCK)
            || (a == State.CmdDir.CLIMATE_ON && b == State.CmdDir.CLIMATE_OFF)
            || (a == State.CmdDir.CLIMATE_OFF && b == State.CmdDir.CLIMATE_ON);
    }

    /**
     * Door commands carry their origin and generation; climate commands carry neither, which is
     * why climate results may match with generation 0.
     */
    private static Command commandFor(
            State.CmdDir d, Command.DoorOrigin origin, long generation) {
        switch (d) {
            case LOCK: return new Command.Lock(origin, generation);
            case UNLOCK: return new Command.Unlock(origin, generation);
            case CLIMATE_ON: return new Command.ClimateOn();
            case CLIMATE_OFF: return new Command.ClimateOff();
            default: return null;
        }
    }

    private static State.CmdDir dirFor(Event.CommandKind kind) {
        switch (kind) {
            case LOCK: return State.CmdDir.LOCK;
            case UNLOCK: return State.CmdDir.UNLOCK;
            case CLIMATE_ON: return State.CmdDir.CLIMATE_ON;
            case CLIMATE_OFF: return State.CmdDir.CLIMATE_OFF;
            default: return State.CmdDir.NONE;
        }
    }

    /**
     * Matches on direction only; the overload below adds the generation check.
     */
    private static boolean matchesInFlight(State s, Event.CommandKind kind) {
        return s.cmdInFlight && s.cmdInFlightDir == dirFor(kind);
    }

    /**
     * True for a result of a command that was canceled by context (audio Bluetooth, movement or a
     * manual unlock). Generation 0 never matches, so only a result carrying the canceled
     * generation is absorbed.
     */
    private static boolean absorbsCanceledTerminal(
            State s, Event.CommandKind kind, long generation) {
        return s.contextCanceledAckDir != State.CmdDir.NONE
                && s.contextCanceledAckDir == dirFor(kind)
                && generation > 0L
                && generation == s.contextCanceledAckGeneration;
    }

    /**
     * Climate results match with generation 0 or the exact generation. Door results need a
     * positive generation equal to the in-flight one: with LOCK generation 7 in flight, a result
     * for generation 6 does not match.
     */
    private static boolean matchesInFlight(State s, Event.CommandKind kind, long generation) {
        if (!matchesInFlight(s, kind)) {
            return false;
        }
        if (kind == Event.CommandKind.CLIMATE_ON || kind == Event.CommandKind.CLIMATE_OFF) {
            return generation == 0L || generation == s.cmdInFlightGeneration;
        }
        return generation > 0L
                && s.cmdInFlightGeneration > 0L
                && generation == s.cmdInFlightGeneration;
    }

    /**
     * NEAR starts a fresh approach: it clears departure tracking, cancels the dwell and off-cancel
     * timers, and resets episode flags after a lock. FAR either arms the fast dwell for a
     * confirmed departure or, when the regime allows, a dwell whose length depends on step
     * evidence.
     */
    private static Result onProximity(State s, Event.ProximityChanged e, long nowMs) {
        boolean isNear = e.proximity == Event.Proximity.NEAR;
        // Setting proximitySeeded is what lets allowUnlock permit unlocks at all.
        State.Builder b = s.toBuilder().near(isNear).proximitySeeded(true);
        if (isNear) {
            // The boarding anchor is set to arrival time; onTick counts its 15-second boarding
            // grace from it.
            b.lastNearTransitionMs(nowMs).boardingAnchorMs(nowMs)
                    .lastRssiWeakening(false).rssiWeakeningSinceMs(0L)
                    .approachStepCount(0)
                    .confirmedLockPending(false)
                    .directionalDepartureProof(false)
                    .lastPhysicalStepMs(0L).lastPhysicalStepWindowCount(0);
            List<Command> out = new ArrayList<>();
            // Arriving near with audio already connected records the occupancy veto.
            if (s.audioBtConnected) b.audioBtOccupancyVeto(true);
            if (s.lockConfirmPending) {
                b.lockConfirmPending(false).farConfirmDeadlineMs(0L)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE);
                out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
            }
            // Only an off-cancel countdown that has not yet expired is canceled; an expired one is
            // left for onTick.
            if (s.offCancelDeadlineMs > 0L && nowMs < s.offCancelDeadlineMs) {
                b.offCancelDeadlineMs(0L);
                out.add(new Command.CancelTimer(Command.TimerKind.OFF_CANCEL));
            }
            // On arrival, a pending climate-off without an engine-off request and a pending
            // automatic lock are both dropped.
            if (s.pendingIntent == State.CmdDir.CLIMATE_OFF && !s.engineOffRequested) {
                b.pendingIntent(State.CmdDir.NONE);
            } else if (s.pendingIntent == State.CmdDir.LOCK
                    && s.pendingIntentOrigin != Command.DoorOrigin.USER) {
                b.pendingIntent(State.CmdDir.NONE);
            }
            // A return after a lock starts a new episode, so every per-episode flag is reset. The
            // check below reads the pre-event state, so it sees the auto-unlock climate flag
            // before the reset.
            if (s.lockedThisEpisode) {
                b.unlockedThisEpisode(false).lockedThisEpisode(false).offPromptSent(false)
                        .offPromptMs(0L).offReminderSent(false).userDelegated(false)
                        .engineOffRequested(false).acFiredThisEpisode(false)
                        .autoUnlockAcPending(false).autoStartClimateOnPending(false);
                if (s.autoUnlockAcPending && s.pendingIntent == State.CmdDir.CLIMATE_ON) {
                    b.pendingIntent(State.CmdDir.NONE);
                }
            }
            // Departure confirmation never survives a NEAR transition.
            b.departureConfirmed(false);
            return out.isEmpty() ? new Result(b.build(), NONE) : new Result(b.build(), out);
        } else {
            // Only a Gate builder and its command list are used here; no command is fired on this
            // path, only the dwell timer.
            if (e.confirmedDeparture) {
                Gate g = new Gate(s);
                // Directional proof needs both the event's claim and a recent physical step
                // cluster in the current state.
                boolean directionalDepartureProof =
                        e.directionalProof && hasRecentPhysicalDepartureCluster(s, nowMs);
                // The candidate kind is recorded as CONFIRMED_DEPARTURE even when the conditions
                // below keep the dwell from arming.
                g.b.near(false).proximitySeeded(true)
                        .departureCandidateKind(State.DepartureCandidateKind.CONFIRMED_DEPARTURE)
                        .directionalDepartureProof(directionalDepartureProof);
                // An occupied car arms only when directional proof is present.
                if (!audioBtOccupancyActive(s) || directionalDepartureProof) {
                    // Arms only after an unlock in this episode with no lock yet, no unlock in
                    // flight, auto-lock enabled and no retry block. An already pending dwell timer
                    // is canceled first so that the single SUSTAINED_FAR timer restarts at 2
                    // seconds.
                    if (!(s.cmdInFlight && s.cmdInFlightDir == State.CmdDir.UNLOCK)
                            && s.unlockedThisEpisode && !s.lockedThisEpisode
                            && s.autoLockOnDeparture
                            && !automaticLockRetryBlocked(s, nowMs)) {
                        if (s.lockConfirmPending) {
                            g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                        }
                        g.b.lockConfirmPending(true)
                                .farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_FAST_DELAY_MS)
                                .farBackstopFromBleLost(false);
                        g.out.add(new Command.ScheduleTimer(
                                Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_FAST_DELAY_MS));
                    }
                }
                return g.result();
            }
            // The regime is read once, at nowMs, for the checks below.
            State.Regime regime = s.regime(nowMs);
            // PARKED arms on any FAR event; AUTO_START and DRIVING need confirmedFar; any other
            // regime does not arm. An existing dwell or an unlock in flight also prevents arming.
            if ((e.confirmedFar || regime == State.Regime.PARKED)
                    && (regime == State.Regime.PARKED
                    || regime == State.Regime.AUTO_START
                    || regime == State.Regime.DRIVING)
                    && s.unlockedThisEpisode && !s.lockedThisEpisode
                    && !s.lockConfirmPending
                    && !(s.cmdInFlight && s.cmdInFlightDir == State.CmdDir.UNLOCK)
                    && !automaticLockRetryBlocked(s, nowMs)) {
                boolean occupied = audioBtOccupancyActive(s);
                boolean recentPhysicalDepartureCluster =
                        hasRecentPhysicalDepartureCluster(s, nowMs);
                // Example: occupied with a recent step cluster gives OCCUPIED_STEPS and a 10_000
                // ms dwell; not occupied with a cluster gives CONFIRMED_DEPARTURE and 2_000 ms; no
                // cluster gives FAR_ONLY and 10_000 ms.
                State.DepartureCandidateKind candidate =
                        occupied && recentPhysicalDepartureCluster
                                ? State.DepartureCandidateKind.OCCUPIED_STEPS
                                : recentPhysicalDepartureCluster
                                        ? State.DepartureCandidateKind.CONFIRMED_DEPARTURE
                                        : State.DepartureCandidateKind.FAR_ONLY;
                long deadline = candidate == State.DepartureCandidateKind.CONFIRMED_DEPARTURE
                        ? LOCK_CONFIRM_FAST_DELAY_MS
                        : LOCK_CONFIRM_DELAY_MS;
                b.lockConfirmPending(true)
                        .farConfirmDeadlineMs(nowMs + deadline)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(candidate);
                List<Command> out = new ArrayList<>();
                out.add(new Command.ScheduleTimer(Command.TimerKind.SUSTAINED_FAR, deadline));
                return new Result(b.build(), out);
            }
            // FAR without arming only records the proximity change.
            return new Result(b.build(), NONE);
        }
    }

    /**
     * Tracks the weakening run and the approach trough, and drops a pending far dwell once the
     * signal climbs back above the lock threshold. Example: weakening samples at 10_000, 11_000
     * and 12_000 keep the since value at 10_000; a non-weakening sample resets it to 0.
     */
    private static Result onRssi(State s, Event.RssiSample e, long nowMs) {
        long since = e.weakening
                ? (s.lastRssiWeakening && s.rssiWeakeningSinceMs > 0L ? s.rssiWeakeningSinceMs : nowMs)
                : 0L;
        // A stronger sample keeps the older, lower trough while that trough is within 20 seconds;
        // otherwise the new sample becomes the trough. Example: trough -88 at 0, sample -80 at
        // 5_000: the trough stays -88; the same sample at 25_000 makes -80 the new trough.
        int trough = e.filteredRssi;
        long troughMs = nowMs;
        if (s.approachTroughRssi != Integer.MIN_VALUE
                && e.filteredRssi > s.approachTroughRssi
                && nowMs - s.approachTroughMs <= APPROACH_TROUGH_WINDOW_MS) {
            trough = s.approachTroughRssi;
            troughMs = s.approachTroughMs;
        }
        State.Builder b = s.toBuilder()
                .lastRssiWeakening(e.weakening)
                .rssiWeakeningSinceMs(since)
                .lastFilteredRssi(e.filteredRssi)
                .lastRssiMs(nowMs)
                .approachTroughRssi(trough)
                .approachTroughMs(troughMs)
                .proximitySeeded(true);
        // A sample strictly above lockRssi while far ends the dwell and clears the step and proof
        // evidence, so a later departure has to build its evidence again. A sample equal to
        // lockRssi keeps the dwell.
        if (s.lockConfirmPending && !s.near && e.filteredRssi > s.lockRssi) {
            return new Result(
                    b.lockConfirmPending(false).farConfirmDeadlineMs(0L)
                            .farBackstopFromBleLost(false)
                            .departureCandidateKind(State.DepartureCandidateKind.NONE)
                            .departureConfirmed(false)
                            .directionalDepartureProof(false)
                            .lastPhysicalStepMs(0L).lastPhysicalStepWindowCount(0)
                            .build(),
                    Collections.singletonList(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR)));
        }
        return new Result(b.build(), NONE);
    }

    /**
     * Handles BLE loss on four paths: a confirmed-departure dwell is left as it is; another
     * pending dwell is converted to BLE absence; outside PARKED a weak or collapsed loss may arm a
     * dwell; in PARKED a loss while near or far may arm the 10-second dwell.
     */
    private static Result onBleLost(State s, Event.BleSignalLost e, long nowMs) {
        // A confirmed-departure dwell keeps its deadline and kind; only the last RSSI is recorded
        // and the near transition time cleared.
        if (s.lockConfirmPending && s.departureCandidateKind == State.DepartureCandidateKind.CONFIRMED_DEPARTURE) {
            return new Result(
                    s.toBuilder().lastNearTransitionMs(0L)
                            .lastFilteredRssi(e.lastRssi).lastRssiMs(nowMs).build(),
                    NONE);
        }
        // Drive safety blocks this path only when the loss is not confirmed by grace, and any hint
        // of driving in the event blocks it outright.
        if (s.lockConfirmPending
                && !s.farBackstopFromBleLost
                && !s.near
                && !audioBtOccupancyActive(s)
                && (e.confirmedByGrace || !driveSafetyActive(s, nowMs))
                && !e.drivePlausible) {
            // The deadline can only move earlier: a pending deadline of now+2_000 stays, a later
            // one is capped at now+10_000. The timer is rescheduled for the remaining time,
            // clamped to 0 if the deadline has already passed.
            long deadline = Math.min(s.farConfirmDeadlineMs, nowMs + LOCK_CONFIRM_DELAY_MS);
            State.Builder up = s.toBuilder()
                    .lastNearTransitionMs(0L)
                    .lastFilteredRssi(e.lastRssi)
                    .lastRssiMs(nowMs)
                    .farBackstopFromBleLost(true)
                    .departureCandidateKind(State.DepartureCandidateKind.BLE_ABSENCE)
                    .farConfirmDeadlineMs(deadline);
            List<Command> out = new ArrayList<>();
            out.add(new Command.ScheduleTimer(
                    Command.TimerKind.SUSTAINED_FAR, Math.max(0L, deadline - nowMs)));
            return new Result(up.build(), out);
        }
        // The regime is read at nowMs; every regime other than PARKED takes this branch.
        if (s.regime(nowMs) != State.Regime.PARKED) {
            boolean weaken = isWeakBleLoss(e.lastRssi, s.lockRssi);
            // Near is preserved when the loss is neither confirmed by grace nor a collapse; in
            // that case the dwell below is not armed.
            boolean preserveNear =
                    s.near && !e.confirmedByGrace && !isCollapsedBleLoss(e.lastRssi, s.lockRssi);
            // Like onRssi, an ongoing weakening run keeps its original start time.
            long weakenSince = weaken
                    ? (s.lastRssiWeakening && s.rssiWeakeningSinceMs > 0L ? s.rssiWeakeningSinceMs : nowMs)
                    : 0L;
            State.Builder up = s.toBuilder().lastNearTransitionMs(0L)
                    .lastRssiWeakening(weaken)
                    .rssiWeakeningSinceMs(weakenSince)
                    .lastFilteredRssi(e.lastRssi).lastRssiMs(nowMs);
            // Because preserveNear already requires the loss not to be confirmed by grace, the
            // proximity part of this condition holds exactly when near is not preserved.
            if (!audioBtOccupancyActive(s) && s.autoLockOnDeparture
                    && (!preserveNear || e.confirmedByGrace)
                    && (e.confirmedByGrace || !driveSafetyActive(s, nowMs))
                    && !e.drivePlausible && s.unlockedThisEpisode && !s.lockedThisEpisode
                    && !s.lockConfirmPending
                    && !automaticLockRetryBlocked(s, nowMs)) {
                // A grace-confirmed loss uses the 10-second dwell; otherwise the 45-second
                // engine-on absence dwell applies.
                long deadline = e.confirmedByGrace
                        ? LOCK_CONFIRM_DELAY_MS
                        : ENGINE_ON_ABSENCE_CONFIRM_MS;
                up.lockConfirmPending(true).farConfirmDeadlineMs(nowMs + deadline)
                        .farBackstopFromBleLost(true)
                        .departureCandidateKind(State.DepartureCandidateKind.BLE_ABSENCE);
                List<Command> out = new ArrayList<>();
                out.add(new Command.ScheduleTimer(Command.TimerKind.SUSTAINED_FAR, deadline));
                return new Result(up.build(), out);
            }
            return new Result(up.build(), NONE);
        } else {
            // In PARKED while near, the loss itself starts a weakening run at nowMs.
            if (s.near) {
                State.Builder up = s.toBuilder().lastNearTransitionMs(0L)
                        .lastRssiWeakening(true).rssiWeakeningSinceMs(nowMs)
                        .lastFilteredRssi(e.lastRssi).lastRssiMs(nowMs);
                // A weak loss arms even when auto-lock on departure is off; in that case fire
                // still refuses the automatic lock when the dwell ends.
                if (!audioBtOccupancyActive(s)
                        && (isWeakBleLoss(e.lastRssi, s.lockRssi)
                        || (e.confirmedByGrace && s.autoLockOnDeparture))
                        && !e.drivePlausible && s.unlockedThisEpisode
                        && !s.lockedThisEpisode && !s.lockConfirmPending
                        && !automaticLockRetryBlocked(s, nowMs)) {
                    up.lockConfirmPending(true).farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_DELAY_MS)
                            .farBackstopFromBleLost(true)
                            .departureCandidateKind(State.DepartureCandidateKind.BLE_ABSENCE);
                    List<Command> out = new ArrayList<>();
                    out.add(new Command.ScheduleTimer(
                            Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_DELAY_MS));
                    return new Result(up.build(), out);
                }
                // When nothing arms, only the BLE backstop and candidate kind are cleared; a
                // pending dwell flag stays, and candidateKind then derives its kind from that
                // flag.
                return new Result(up.farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE).build(), NONE);
            }
            // Already far in PARKED: the loss arms a 10-second BLE-absence dwell without touching
            // the near transition time or the weakening start.
            if (!audioBtOccupancyActive(s) && !e.drivePlausible
                    && s.unlockedThisEpisode && !s.lockedThisEpisode
                    && !s.lockConfirmPending
                    && !automaticLockRetryBlocked(s, nowMs)) {
                State.Builder up = s.toBuilder().lastRssiWeakening(true)
                        .lastFilteredRssi(e.lastRssi).lastRssiMs(nowMs)
                        .lockConfirmPending(true)
                        .farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_DELAY_MS)
                        .farBackstopFromBleLost(true)
                        .departureCandidateKind(State.DepartureCandidateKind.BLE_ABSENCE);
                List<Command> out = new ArrayList<>();
                out.add(new Command.ScheduleTimer(Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_DELAY_MS));
                return new Result(up.build(), out);
            }
            // When nothing arms, the RSSI carried by the loss event is not recorded.
            return noChange(s);
        }
    }

    /**
     * Example: lockRssi -75 gives min(-90, -83) = -90; lockRssi -85 gives -93.
     */
    static int collapseCorroborationRssi(int lockRssi) {
        // At most -90 dBm, and at least 8 dB below the lock threshold.
        return Math.min(-90, lockRssi - 8);
    }

    /**
     * Readings at or below -120 never count as a collapse; the reading must lie strictly below the
     * corroboration threshold.
     */
    private static boolean isCollapsedBleLoss(int raw, int lockRssi) {
        return raw > -120 && raw < collapseCorroborationRssi(lockRssi);
    }

    /**
     * A reading at or above unlockRssi is handled exactly like a NEAR event, and the reacquired
     * RSSI is then recorded on top of it. A reading strictly above lockRssi with a dwell or a
     * remembered lock ends them. Any other reading is only recorded.
     */
    private static Result onBleReacquired(State s, Event.BleReacquired e, long nowMs) {
        if (e.rssi >= s.unlockRssi) {
            Result pr = onProximity(s, new Event.ProximityChanged(Event.Proximity.NEAR), nowMs);
            State reacquired = pr.next.toBuilder()
                    .lastFilteredRssi(e.rssi).lastRssiMs(nowMs).build();
            return new Result(reacquired, pr.commands);
        }
        // The timer is canceled only when lockConfirmPending was set; a remembered
        // confirmedLockPending has no timer of its own.
        if (e.rssi > s.lockRssi && (s.lockConfirmPending || s.confirmedLockPending)) {
            State.Builder up = s.toBuilder().lastFilteredRssi(e.rssi).lastRssiMs(nowMs)
                    .lockConfirmPending(false).farConfirmDeadlineMs(0L).farBackstopFromBleLost(false)
                    .departureCandidateKind(State.DepartureCandidateKind.NONE)
                    .confirmedLockPending(false)
                    .directionalDepartureProof(false)
                    .lastPhysicalStepMs(0L).lastPhysicalStepWindowCount(0);
            // A user's pending lock survives reacquisition; only an automatic one is dropped.
            if (s.pendingIntent == State.CmdDir.LOCK && s.pendingIntentOrigin != Command.DoorOrigin.USER) {
                up.pendingIntent(State.CmdDir.NONE);
            }
            List<Command> out = new ArrayList<>();
            if (s.lockConfirmPending) out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
            return out.isEmpty() ? new Result(up.build(), NONE) : new Result(up.build(), out);
        }
        // Only the RSSI value and time are updated; the weakening run and the approach trough are
        // left as they are.
        return new Result(s.toBuilder().lastFilteredRssi(e.rssi).lastRssiMs(nowMs).build(), NONE);
    }

    /**
     * Step events drive both the approach unlock (near) and the step-based departure lock (far).
     * The far path runs a long cascade of vetoes and, depending on regime, occupancy and the
     * pending dwell, either waits, arms or upgrades a dwell, or fires the lock.
     */
    private static Result onStep(State s, Event.StepDetected e, long nowMs) {
        int threshold = LOCK_STEP_COUNT;
        // Near counts steps in the current window; far counts steps since the far transition.
        boolean thresholdMet = s.near
                ? e.stepsInWindow >= threshold
                : e.stepsSinceFar >= threshold;
        State.Regime regime = s.regime(nowMs);
        Gate g = new Gate(s);
        // Only physical steps stamp the cluster time and count that
        // hasRecentPhysicalDepartureCluster checks.
        if (e.physical) {
            g.b.lastPhysicalStepMs(nowMs).lastPhysicalStepWindowCount(e.stepsInWindow);
        }
        if (s.near) {
            // A step while near clears any departure proof left from an earlier departure.
            g.b.directionalDepartureProof(false);
            // This counter rises once per step event while near and is reset by the NEAR
            // transition, so five step events since arriving meet the threshold even if no single
            // window holds five steps.
            int approachSteps = s.approachStepCount + 1;
            g.b.approachStepCount(approachSteps);
            // The unlock also needs seeded proximity, no cooldown, and neither an unlock nor a
            // lock yet in this episode.
            if (canApproachUnlock(s, regime, thresholdMet || approachSteps >= threshold, nowMs)
                    && !s.unlockedThisEpisode && !s.lockedThisEpisode && allowUnlock(s, nowMs)) {
                boolean fired = fire(g, State.CmdDir.UNLOCK, Command.DoorOrigin.AUTO_APPROACH, nowMs);
                // These flags are reset even when fire only stored the unlock as pending.
                g.b.lockedThisEpisode(false).departureConfirmed(false);
                if (fired) g.b.unlockedThisEpisode(true);
                // Eligibility is checked against the pre-event state; when it holds, the unlock
                // ack may chain a climate-on.
                if (fired && autoStartClimateContextEligible(s, nowMs)) {
                    g.b.autoUnlockAcPending(true);
                }
            }
            return g.result();
        } else {
            // Far steps count only with the threshold met and a weakening held for 900 ms in
            // PARKED or 1.5 seconds otherwise; without them the result carries only the step
            // stamp.
            if (!thresholdMet
                    || (regime == State.Regime.PARKED
                    ? !hasHeldWeakening(s, nowMs, PARKED_DEPARTURE_WEAKENING_MIN_MS)
                    : !hasConfirmedDepartureTrend(s, nowMs))) {
                return g.result();
            }
            // While driving under a drive veto, the steps only arm the dwell and mark the
            // departure confirmed.
            if (regime == State.Regime.DRIVING && s.driveVetoActive(nowMs)) {
                if (!audioBtOccupancyActive(s) && !s.lockedThisEpisode
                        && s.unlockedThisEpisode && s.autoLockOnDeparture) {
                    armPendingLockDwell(
                            g, s, nowMs, State.DepartureCandidateKind.CONFIRMED_DEPARTURE);
                }
                return g.result();
            }
            // Rebuilt after the step stamp, so the cluster checks below see this step.
            State current = g.b.build();
            boolean hadDirectionalDepartureProof = current.directionalDepartureProof;
            boolean physicalDepartureStep = qualifiesPhysicalDepartureStep(current, e, nowMs);
            if (physicalDepartureStep) {
                g.b.directionalDepartureProof(true);
                current = g.b.build();
            }
            // A fast lock needs directional proof, from before or from this step, plus a fast
            // directional departure. It also needs either no audio Bluetooth and a non-occupied
            // candidate, or a CONFIRMED_DEPARTURE candidate.
            boolean fastDepartureLock =
                    (hadDirectionalDepartureProof || physicalDepartureStep)
                            && hasFastDirectionalDeparture(current, regime, nowMs)
                            && (!(s.audioBtConnected
                            || s.departureCandidateKind
                            == State.DepartureCandidateKind
                            .OCCUPIED_STEPS)
                            || s.departureCandidateKind
                            == State.DepartureCandidateKind.CONFIRMED_DEPARTURE);
            // An occupied car without a fast proof waits behind a 10-second occupied-steps dwell;
            // an existing dwell is kept.
            if (audioBtOccupancyActive(s) && !fastDepartureLock) {
                if (!s.lockedThisEpisode && s.autoLockOnDeparture
                        && !automaticLockRetryBlocked(s, nowMs)) {
                    armPendingLockDwell(
                            g, s, nowMs, State.DepartureCandidateKind.OCCUPIED_STEPS);
                }
                return g.result();
            }
            // In PARKED under a drive veto, only a 10-second confirmed-departure dwell is armed;
            // departureConfirmed is not set when a dwell is already pending.
            if (regime == State.Regime.PARKED && s.driveVetoActive(nowMs)) {
                if (!s.lockConfirmPending) {
                    armPendingLockDwell(
                            g, s, nowMs, State.DepartureCandidateKind.CONFIRMED_DEPARTURE);
                }
                return g.result();
            }
            // With a dwell already pending, a held weakening upgrades a far-only candidate to the
            // fast confirmed-departure dwell.
            if (s.lockConfirmPending) {
                if (s.departureCandidateKind == State.DepartureCandidateKind.FAR_ONLY
                        && !s.audioBtConnected && regime != State.Regime.PARKED
                        && thresholdMet
                        && hasHeldWeakening(s, nowMs, DEPARTURE_WEAKENING_MIN_MS)) {
                    g.b.departureCandidateKind(State.DepartureCandidateKind.CONFIRMED_DEPARTURE)
                            .farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_FAST_DELAY_MS)
                            .farBackstopFromBleLost(false);
                    g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                    g.out.add(new Command.ScheduleTimer(
                            Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_FAST_DELAY_MS));
                    return g.result();
                }
                if (audioBtOccupancyActive(s) && !fastDepartureLock) {
                    if (!s.lockedThisEpisode && s.autoLockOnDeparture
                            && s.departureCandidateKind
                            != State.DepartureCandidateKind.BLE_ABSENCE) {
                        g.b.departureCandidateKind(State.DepartureCandidateKind.OCCUPIED_STEPS);
                    }
                    return g.result();
                }
                // Since && binds tighter than ||, this reads as: an occupied-steps candidate
                // without a fast proof waits, and so does any step below the threshold.
                if (s.departureCandidateKind == State.DepartureCandidateKind.OCCUPIED_STEPS
                        && !fastDepartureLock || !thresholdMet) {
                    return g.result();
                }
                // The lock fires now for a confirmed departure, or for an occupied one with fast
                // proof, provided the car is not parked, the signal is at or below the lock
                // threshold and no drive veto runs. departureConfirmed is set even when the lock
                // is vetoed, and the dwell then stays armed for the tick.
                if ((s.departureCandidateKind
                        == State.DepartureCandidateKind.CONFIRMED_DEPARTURE
                        || (s.departureCandidateKind
                        == State.DepartureCandidateKind.OCCUPIED_STEPS
                        && fastDepartureLock))
                        && (!s.audioBtConnected || fastDepartureLock)
                        && regime != State.Regime.PARKED && thresholdMet
                        && hasDepartureSignalAtLockBoundary(s) && !s.driveVetoActive(nowMs)) {
                    boolean locked = fireConfirmedDepartureLock(g, s, nowMs, fastDepartureLock);
                    g.b.departureConfirmed(true);
                    if (locked) {
                        g.b.lockConfirmPending(false).farConfirmDeadlineMs(0L)
                                .farBackstopFromBleLost(false)
                                .departureCandidateKind(State.DepartureCandidateKind.NONE)
                                .lockedThisEpisode(true);
                        g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                        // In AUTO_START with the app about to auto-off, an 8-second off-cancel
                        // countdown starts; otherwise a running engine the user has not delegated
                        // gets the off prompt.
                        boolean appWillTurnOff = s.appMayAutoOff(nowMs)
                                && s.autoOffEnabled && !s.userDelegated;
                        if (regime == State.Regime.AUTO_START && appWillTurnOff
                                && s.offCancelDeadlineMs == 0L) {
                            g.b.offCancelDeadlineMs(nowMs + OFF_CANCEL_WINDOW_MS);
                            g.out.add(new Command.ScheduleTimer(
                                    Command.TimerKind.OFF_CANCEL, OFF_CANCEL_WINDOW_MS));
                        } else if (s.engineOn() && !s.userDelegated && !appWillTurnOff) {
                            emitOffPrompt(g, s, nowMs);
                        }
                    }
                    return g.result();
                }
                // Other pending dwells outside PARKED restart: a confirmed candidate at 2 seconds,
                // a far-only one at 10 seconds. Pending BLE-absence or occupied dwells, and any
                // dwell in PARKED, fall through to the regime paths below.
                if ((s.departureCandidateKind
                        == State.DepartureCandidateKind.CONFIRMED_DEPARTURE
                        && regime != State.Regime.PARKED)
                        || (s.departureCandidateKind == State.DepartureCandidateKind.FAR_ONLY
                        && regime != State.Regime.PARKED)) {
                    g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                    boolean confirmed = s.departureCandidateKind
                            == State.DepartureCandidateKind.CONFIRMED_DEPARTURE;
                    g.b.departureCandidateKind(confirmed
                            ? State.DepartureCandidateKind.CONFIRMED_DEPARTURE
                            : State.DepartureCandidateKind.FAR_ONLY)
                            .farConfirmDeadlineMs(nowMs
                                    + (confirmed ? LOCK_CONFIRM_FAST_DELAY_MS
                                    : LOCK_CONFIRM_DELAY_MS))
                            .farBackstopFromBleLost(false);
                    g.out.add(new Command.ScheduleTimer(
                            Command.TimerKind.SUSTAINED_FAR,
                            confirmed ? LOCK_CONFIRM_FAST_DELAY_MS : LOCK_CONFIRM_DELAY_MS));
                    return g.result();
                }
            }
            if ((regime == State.Regime.DRIVING || regime == State.Regime.AUTO_START)
                    && audioBtOccupancyActive(s)
                    && !fastDepartureLock) {
                if (!s.lockedThisEpisode && s.autoLockOnDeparture) {
                    g.b.lockConfirmPending(true)
                            .farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_DELAY_MS)
                            .farBackstopFromBleLost(false)
                            .departureCandidateKind(State.DepartureCandidateKind.OCCUPIED_STEPS);
                    g.out.add(new Command.ScheduleTimer(
                            Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_DELAY_MS));
                }
                return g.result();
            }
            // Any armed dwell, remembered lock, BLE backstop or stored candidate counts as arming.
            boolean hasConfirmedArming =
                    s.lockConfirmPending || s.confirmedLockPending
                            || s.farBackstopFromBleLost
                            || s.departureCandidateKind != State.DepartureCandidateKind.NONE;
            // While driving without audio Bluetooth, steps alone are ignored until something has
            // armed or confirmed a departure.
            if (regime == State.Regime.DRIVING && !s.audioBtConnected
                    && !hasConfirmedArming && !s.departureConfirmed && !s.lockedThisEpisode) {
                return g.result();
            }
            // In DRIVING the lock fires at the boundary, and the off prompt is then issued even
            // when the lock was vetoed or already done this episode; emitOffPrompt itself limits
            // this to one prompt and one reminder.
            if (regime == State.Regime.DRIVING) {
                if (!hasDepartureSignalAtLockBoundary(s)) {
                    return g.result();
                }
                if (!s.lockedThisEpisode) {
                    boolean locked = fireConfirmedDepartureLock(g, s, nowMs, fastDepartureLock);
                    g.b.departureConfirmed(true);
                    if (locked) g.b.lockedThisEpisode(true);
                }
                emitOffPrompt(g, s, nowMs);
                return g.result();
            }
            // In AUTO_START the off-cancel countdown starts whenever the app may auto-off, even
            // when no lock fired on this step.
            if (regime == State.Regime.AUTO_START) {
                if (!hasDepartureSignalAtLockBoundary(s)) {
                    return g.result();
                }
                if (!s.lockedThisEpisode) {
                    boolean locked = fireConfirmedDepartureLock(g, s, nowMs, fastDepartureLock);
                    g.b.departureConfirmed(true);
                    if (locked) {
                        g.b.lockedThisEpisode(true);
                        boolean appWillTurnOff = s.appMayAutoOff(nowMs)
                                && s.autoOffEnabled && !s.userDelegated;
                        if (s.engineOn() && !s.userDelegated && !appWillTurnOff) {
                            emitOffPrompt(g, s, nowMs);
                        }
                    }
                }
                if (s.appMayAutoOff(nowMs) && s.autoOffEnabled && !s.userDelegated
                        && s.offCancelDeadlineMs == 0L) {
                    g.b.offCancelDeadlineMs(nowMs + OFF_CANCEL_WINDOW_MS);
                    g.out.add(new Command.ScheduleTimer(Command.TimerKind.OFF_CANCEL, OFF_CANCEL_WINDOW_MS));
                }
                return g.result();
            }
            // In the remaining regimes the lock fires directly. Departure tracking is torn down
            // whether or not it fired, so with a command in flight the lock lives on only as the
            // pending intent set by fire.
            if (!s.lockedThisEpisode) {
                if (s.lockConfirmPending) g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                boolean locked = fire(g, State.CmdDir.LOCK, nowMs);
                g.b.departureConfirmed(true).lockConfirmPending(false).farConfirmDeadlineMs(0L)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE)
                        .directionalDepartureProof(false)
                        .lastPhysicalStepMs(0L).lastPhysicalStepWindowCount(0);
                if (locked) g.b.lockedThisEpisode(true);
            }
            return g.result();
        }
    }

    /**
     * Works out the fast-departure flag from the given state and regime at nowMs, then fires.
     */
    private static boolean fireConfirmedDepartureLock(
            Gate g, State s, long nowMs) {
        return fireConfirmedDepartureLock(
                g,
                s,
                nowMs,
                hasFastDirectionalDeparture(s, s.regime(nowMs), nowMs));
    }

    /**
     * Sends the departure lock, or remembers it when a climate command is in flight. With an
     * unlock in flight the request goes to fire, which stores it as the pending intent.
     */
    private static boolean fireConfirmedDepartureLock(
            Gate g, State s, long nowMs, boolean fastDepartureLock) {
        if (!g.autoLockOnDeparture) return false;
        // confirmedLockPending is read by reevaluatePending once the in-flight command finishes;
        // with a lock already in flight nothing more is needed.
        if (g.cmdInFlight && g.cmdInFlightDir != State.CmdDir.UNLOCK) {
            // Another non-unlock command is in flight: remember the departure lock unless a lock
            // is already on its way.
            if (g.cmdInFlightDir != State.CmdDir.LOCK) {
                g.b.confirmedLockPending(true);
            }
            return false;
        }
        return fire(
                g,
                State.CmdDir.LOCK,
                Command.DoorOrigin.SYSTEM,
                nowMs,
                fastDepartureLock);
    }

    /**
     * Unlocks need at least one proximity event and no running cooldown.
     */
    private static boolean allowUnlock(State s, long nowMs) {
        return s.proximitySeeded && !s.inCooldown(nowMs);
    }

    /**
     * The checks run in order: feature enabled, threshold met, near arrival within 30 seconds, no
     * held weakening, audio Bluetooth allowed only with a LOCKED belief, and no uncertain lock
     * outcome. PARKED then allows it; other regimes need a LOCKED belief and no drive veto.
     * Example: near at 100_000 and a step at 125_000 is fresh; at 131_000 it is not.
     */
    private static boolean canApproachUnlock(
            State s, State.Regime regime, boolean thresholdMet, long nowMs) {
        if (!s.autoUnlockOnApproach) {
            return false;
        }
        if (!thresholdMet) {
            return false;
        }
        if (!hasFreshNearTransition(s, nowMs) || hasHeldDepartureTrend(s, nowMs)) {
            return false;
        }
        if (s.audioBtConnected && s.lockBelief != State.LockBelief.LOCKED) {
            return false;
        }
        if (lockOutcomeUnknownActive(s, nowMs)) {
            return false;
        }
        if (regime == State.Regime.PARKED) {
            return true;
        }
        return s.lockBelief == State.LockBelief.LOCKED && !s.driveVetoActive(nowMs);
    }

    /**
     * Example: outcome marked unknown at 50_000 stays active from 50_000 through 170_000
     * inclusive.
     */
    private static boolean lockOutcomeUnknownActive(State s, long nowMs) {
        return s.lockOutcomeUnknownMs > 0L
                && nowMs >= s.lockOutcomeUnknownMs
                && nowMs - s.lockOutcomeUnknownMs <= LOCK_OUTCOME_UNKNOWN_SUPPRESS_MS;
    }

    /**
     * A time of 0 or a transition later than nowMs never counts as fresh.
     */
    private static boolean hasFreshNearTransition(State s, long nowMs) {
        return s.lastNearTransitionMs > 0L
                && nowMs >= s.lastNearTransitionMs
                && nowMs - s.lastNearTransitionMs <= APPROACH_NEAR_FRESH_MS;
    }

    /**
     * Unlike hasHeldWeakening, a since value of 0 does not count here.
     */
    private static boolean hasHeldDepartureTrend(State s, long nowMs) {
        return s.lastRssiWeakening
                && s.rssiWeakeningSinceMs > 0L
                && nowMs >= s.rssiWeakeningSinceMs
                && nowMs - s.rssiWeakeningSinceMs >= APPROACH_DEPARTURE_TREND_MS;
    }

    private static boolean hasConfirmedDepartureTrend(State s, long nowMs) {
        return hasHeldWeakening(s, nowMs, DEPARTURE_WEAKENING_MIN_MS);
    }

    /**
     * Needs a far, sampled signal at or below the lock threshold, directional proof and a recent
     * step cluster. The RSSI sample must be at most 15 seconds old, unless it has no timestamp.
     * The weakening must have lasted 900 ms in PARKED or 1.5 seconds otherwise.
     */
    private static boolean hasFastDirectionalDeparture(
            State s, State.Regime regime, long nowMs) {
        if (s.near || s.lastFilteredRssi == Integer.MIN_VALUE
                || s.lastFilteredRssi > s.lockRssi
                || !s.directionalDepartureProof
                || !hasRecentPhysicalDepartureCluster(s, nowMs)) {
            return false;
        }
        if (s.lastRssiMs > 0L
                && (nowMs < s.lastRssiMs
                || nowMs - s.lastRssiMs > FAR_SAMPLE_FRESH_MS)) {
            return false;
        }
        long dwell = regime == State.Regime.PARKED
                ? PARKED_DEPARTURE_WEAKENING_MIN_MS
                : DEPARTURE_WEAKENING_MIN_MS;
        return hasHeldWeakening(s, nowMs, dwell);
    }

    /**
     * A cluster needs at least 5 steps in its window, its last physical step at most 2 seconds
     * ago, and a sampled RSSI at or below the lock threshold that is still weakening. The
     * weakening must also be held for the regime's minimum. Example: count 5 stamped at 10_000 is
     * recent at 11_500 and stale at 12_100.
     */
    private static boolean hasRecentPhysicalDepartureCluster(State s, long nowMs) {
        if (s.lastPhysicalStepWindowCount < LOCK_STEP_COUNT
                || s.lastPhysicalStepMs <= 0L
                || nowMs < s.lastPhysicalStepMs
                || nowMs - s.lastPhysicalStepMs > PHYSICAL_STEP_CLUSTER_FRESH_MS
                || s.lastFilteredRssi == Integer.MIN_VALUE
                || s.lastFilteredRssi > s.lockRssi
                || !s.lastRssiWeakening) {
            return false;
        }
        return hasHeldWeakening(
                s,
                nowMs,
                s.regime(nowMs) == State.Regime.PARKED
                        ? PARKED_DEPARTURE_WEAKENING_MIN_MS
                        : DEPARTURE_WEAKENING_MIN_MS);
    }

    /**
     * Only a physical step while far and without audio Bluetooth qualifies, with 5 steps since far
     * or a 5-step window and a recent cluster.
     */
    private static boolean qualifiesPhysicalDepartureStep(
            State s, Event.StepDetected e, long nowMs) {
        return e.physical
                && !s.near
                && !s.audioBtConnected
                && (e.stepsSinceFar >= LOCK_STEP_COUNT
                || s.lastPhysicalStepWindowCount >= LOCK_STEP_COUNT)
                && hasRecentPhysicalDepartureCluster(s, nowMs);
    }

    /**
     * A missing sample counts as a departure signal, so a lock is not held back for want of a
     * reading.
     */
    private static boolean hasDepartureSignalAtLockBoundary(State s) {
        return s.lastFilteredRssi == Integer.MIN_VALUE || s.lastFilteredRssi <= s.lockRssi;
    }

    /**
     * A weakening flag with a since value of 0 counts as held at once. Example with minMs 1_500
     * and since 20_000: false at 21_000, true at 21_500.
     */
    private static boolean hasHeldWeakening(State s, long nowMs, long minMs) {
        if (!s.lastRssiWeakening) return false;
        if (s.rssiWeakeningSinceMs == 0L) return true;
        return nowMs >= s.rssiWeakeningSinceMs
                && nowMs - s.rssiWeakeningSinceMs >= minMs;
    }

    /**
     * Every listed condition must hold, including near, PARKED, engine off, no drive latch or
     * veto, and no climate already fired in this episode.
     */
    private static boolean autoStartClimateContextEligible(State s, long nowMs) {
        return s.autoStartGateOn()
                && !s.acFiredThisEpisode
                && s.near
                && !s.departureConfirmed
                && !s.lockedThisEpisode
                && !s.engineOn()
                && s.regime(nowMs) == State.Regime.PARKED
                && !s.driveLatch
                && !s.driveVetoActive(nowMs);
    }

    /**
     * An audio Bluetooth connection is what audioBtOccupancyActive reads, so it cancels automatic
     * door commands in flight and clears physical step evidence. Near the car it ends departure
     * tracking; away from it, an occupied or far-only dwell becomes OCCUPIED_STEPS. A user door
     * intent left pending behind a canceled command is then fired.
     */
    private static Result onBtConnected(State s, long nowMs) {
        Gate g = new Gate(s);
        g.b.audioBtConnected(true).audioBtOccupancyVeto(true)
                .directionalDepartureProof(false)
                .lastPhysicalStepMs(0L).lastPhysicalStepWindowCount(0);
        boolean pendingUserDoorRetryAfterCancel = false;
        // An approach unlock is canceled only while the belief is not LOCKED; the cancel marker
        // lets its late result be absorbed.
        if (s.cmdInFlight && s.cmdInFlightDir == State.CmdDir.UNLOCK
                && s.cmdInFlightOrigin == Command.DoorOrigin.AUTO_APPROACH
                && s.lockBelief != State.LockBelief.LOCKED) {
            g.out.add(new Command.CancelDoorCommand(
                    s.cmdInFlightGeneration, s.cmdInFlightOrigin));
            g.clearInFlight();
            g.b.cmdInFlightStartMs(0L)
                    .contextCanceledAckDir(State.CmdDir.UNLOCK)
                    .contextCanceledAckGeneration(s.cmdInFlightGeneration)
                    .autoUnlockAcPending(false);
            pendingUserDoorRetryAfterCancel = true;
        }
        // Any automatic lock in flight is canceled along with all departure state. The episode's
        // locked flag is cleared unless the belief already says LOCKED.
        if (s.cmdInFlight && s.cmdInFlightDir == State.CmdDir.LOCK
                && s.cmdInFlightOrigin != Command.DoorOrigin.USER) {
            g.out.add(new Command.CancelDoorCommand(
                    s.cmdInFlightGeneration, s.cmdInFlightOrigin));
            g.clearInFlight();
            g.b.cmdInFlightStartMs(0L)
                    .contextCanceledAckDir(State.CmdDir.LOCK)
                    .contextCanceledAckGeneration(s.cmdInFlightGeneration)
                    .confirmedLockPending(false)
                    .lockConfirmPending(false)
                    .farConfirmDeadlineMs(0L)
                    .farBackstopFromBleLost(false)
                    .departureCandidateKind(State.DepartureCandidateKind.NONE)
                    .departureConfirmed(false);
            g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
            if (s.lockBelief != State.LockBelief.LOCKED) {
                g.b.lockedThisEpisode(false);
            }
            pendingUserDoorRetryAfterCancel = true;
        }
        if (s.pendingIntent == State.CmdDir.UNLOCK
                && s.pendingIntentOrigin == Command.DoorOrigin.AUTO_APPROACH) {
            // A pending approach unlock is dropped once audio Bluetooth connects.
            g.setPending(State.CmdDir.NONE);
        }
        // Near: the dwell, the off-cancel countdown, the weakening run and any remembered or
        // automatic pending lock are all dropped.
        if (s.near) {
            if (s.lockConfirmPending) {
                g.b.lockConfirmPending(false).farConfirmDeadlineMs(0L)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE);
                g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
            }
            // Connecting audio Bluetooth while near ends any running off-cancel countdown.
            if (s.offCancelDeadlineMs > 0L) {
                g.b.offCancelDeadlineMs(0L);
                g.out.add(new Command.CancelTimer(Command.TimerKind.OFF_CANCEL));
            }
            g.b.departureConfirmed(false).lastRssiWeakening(false)
                    .rssiWeakeningSinceMs(0L)
                    .confirmedLockPending(false);
            if (s.pendingIntent == State.CmdDir.LOCK
                    && s.pendingIntentOrigin != Command.DoorOrigin.USER) {
                g.setPending(State.CmdDir.NONE);
            }
        } else if (s.lockConfirmPending
                && (s.departureCandidateKind == State.DepartureCandidateKind.OCCUPIED_STEPS
                || s.departureCandidateKind == State.DepartureCandidateKind.FAR_ONLY)) {
            if (s.pendingIntent == State.CmdDir.LOCK
                    && s.pendingIntentOrigin != Command.DoorOrigin.USER) {
                g.setPending(State.CmdDir.NONE);
            }
            // Away from the car, the dwell's deadline and timer are kept and only its kind
            // changes.
            g.b.departureCandidateKind(State.DepartureCandidateKind.OCCUPIED_STEPS)
                    .departureConfirmed(true);
        }
        if (pendingUserDoorRetryAfterCancel) {
            refireUserDoorPendingAfterContextCancel(g, nowMs);
        }
        return g.result();
    }

    /**
     * Runs after a context cancel has cleared the in-flight command. Only a user's pending lock or
     * unlock is replayed; the intent is cleared first so fire emits it instead of storing it
     * again.
     */
    private static void refireUserDoorPendingAfterContextCancel(Gate g, long nowMs) {
        State.CmdDir pending = g.pendingIntent;
        if (pending != State.CmdDir.LOCK && pending != State.CmdDir.UNLOCK) return;
        if (g.pendingIntentOrigin != Command.DoorOrigin.USER) return;
        Command.DoorOrigin origin = g.pendingIntentOrigin;
        g.setPending(State.CmdDir.NONE);
        fireIfPendingStillWanted(g, g.snapshot(), pending, origin, nowMs);
    }

    /**
     * Disconnecting audio clears the occupancy flags, the drive latch and any auto-start climate
     * chaining, then picks one of several outcomes depending on the dwell, the engine and the last
     * RSSI.
     */
    private static Result onBtDisconnected(State s, long nowMs) {
        State.Builder b = s.toBuilder().audioBtConnected(false)
                .audioBtOccupancyVeto(false)
                .autoUnlockAcPending(false).autoStartClimateOnPending(false).driveLatch(false);
        if (s.autoUnlockAcPending && s.pendingIntent == State.CmdDir.CLIMATE_ON) {
            b.pendingIntent(State.CmdDir.NONE);
        }
        // Near and settled: no dwell, confirmation or weakening; either a near transition is
        // recorded or the RSSI is missing or above the lock threshold; and no off-cancel countdown
        // is running.
        boolean nearButOutsideRange = s.near
                && !s.lockConfirmPending
                && !s.departureConfirmed
                && !s.lastRssiWeakening
                && (s.lastNearTransitionMs != 0L || s.lastFilteredRssi == Integer.MIN_VALUE
                || s.lastFilteredRssi > s.lockRssi)
                && s.offCancelDeadlineMs <= 0L;
        boolean weakRecently = s.near
                && (s.lastNearTransitionMs != 0L || !s.lastRssiWeakening);
        // An occupied or far-only dwell is re-armed when the far reading is still fresh, and
        // dropped otherwise.
        if (s.audioBtConnected
                && s.lockConfirmPending
                && (s.departureCandidateKind
                == State.DepartureCandidateKind.OCCUPIED_STEPS
                || s.departureCandidateKind
                == State.DepartureCandidateKind.FAR_ONLY)) {
            // An OCCUPIED_STEPS candidate needs no fresh timestamp, only a far sample at or below
            // the lock threshold.
            boolean freshFar = !s.near
                    && s.lastFilteredRssi != Integer.MIN_VALUE
                    && s.lastFilteredRssi <= s.lockRssi
                    && (s.departureCandidateKind
                    == State.DepartureCandidateKind.OCCUPIED_STEPS
                    || s.lastRssiMs <= 0L
                    || (nowMs >= s.lastRssiMs
                    && nowMs - s.lastRssiMs <= FAR_SAMPLE_FRESH_MS));
            if (freshFar
                    && s.autoLockOnDeparture
                    && !s.driveVetoActive(nowMs)) {
                // A future deadline is kept; a passed one becomes now+2_000. Example: a deadline
                // 6_000 ms ahead is kept and the timer restarts for 6_000.
                long deadline = s.farConfirmDeadlineMs > nowMs
                        ? s.farConfirmDeadlineMs
                        : nowMs + LOCK_CONFIRM_FAST_DELAY_MS;
                b.lockConfirmPending(true)
                        .farConfirmDeadlineMs(deadline)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(s.departureCandidateKind)
                        .departureConfirmed(true);
                List<Command> out = new ArrayList<>();
                out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                out.add(new Command.ScheduleTimer(
                        Command.TimerKind.SUSTAINED_FAR, Math.max(0L, deadline - nowMs)));
                return new Result(b.build(), out);
            } else {
                // Without a fresh far sample the candidate is cleared rather than turned into a
                // BLE-absence lock.
                b.lockConfirmPending(false)
                        .farConfirmDeadlineMs(0L)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE)
                        .departureConfirmed(false);
                List<Command> out = new ArrayList<>();
                out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                return new Result(b.build(), out);
            }
        } else if (s.engineOn()
                && !nearButOutsideRange && !weakRecently
                && !s.driveVetoActive(nowMs)
                && s.unlockedThisEpisode && !s.lockedThisEpisode && !s.lockConfirmPending) {
            b.lockConfirmPending(true).farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_DELAY_MS)
                    .farBackstopFromBleLost(true)
                    .departureCandidateKind(State.DepartureCandidateKind.BLE_ABSENCE);
            List<Command> out = new ArrayList<>();
            out.add(new Command.ScheduleTimer(Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_DELAY_MS));
            return new Result(b.build(), out);
        } else if (!s.near && s.lastFilteredRssi != Integer.MIN_VALUE
                && s.lastFilteredRssi <= s.lockRssi && s.autoLockOnDeparture
                && s.unlockedThisEpisode && !s.lockedThisEpisode && !s.lockConfirmPending
                && !s.driveVetoActive(nowMs)) {
            b.lockConfirmPending(true).farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_DELAY_MS)
                    .farBackstopFromBleLost(true)
                    .departureCandidateKind(State.DepartureCandidateKind.BLE_ABSENCE);
            List<Command> out = new ArrayList<>();
            out.add(new Command.ScheduleTimer(Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_DELAY_MS));
            return new Result(b.build(), out);
        } else if (!nearButOutsideRange) {
            return new Result(b.build(), NONE);
        }
        // Reached only when nearButOutsideRange holds: climate is recorded off and the lens window
        // closed.
        b.climateOn(false);
        List<Command> out = new ArrayList<>();
        if (s.lensStartMs > 0L) { b.lensStartMs(0L); out.add(new Command.CancelTimer(Command.TimerKind.LENS)); }
        return out.isEmpty() ? new Result(b.build(), NONE) : new Result(b.build(), out);
    }

    /**
     * Records an observed unlock as a new unlocked episode. Departure confirmation is kept while a
     * lock is pending, remembered or in flight, so that lock can still be replayed.
     */
    private static void reconcileObservedUnlocked(Gate g, State s, long nowMs) {
        g.b.lockBelief(State.LockBelief.UNLOCKED).lockBeliefMs(nowMs)
                .unlockedThisEpisode(true).lockedThisEpisode(false)
                .lockOutcomeUnknownMs(0L);
        if (s.pendingIntent != State.CmdDir.LOCK
                && !s.confirmedLockPending
                && !(s.cmdInFlight && s.cmdInFlightDir == State.CmdDir.LOCK)) {
            g.b.departureConfirmed(false);
        }
    }

    /**
     * Applies an observed lock state, then, when the car is moving, cancels automatic door
     * commands and departure tracking. Values of lock other than the two constants leave the
     * belief unchanged.
     */
    private static Result onVehicleStatus(State s, Event.VehicleStatusObserved e, long nowMs) {
        Gate g = new Gate(s);
        if (e.lock == Event.LOCK_LOCKED) {
            g.b.lockBelief(State.LockBelief.LOCKED).lockBeliefMs(nowMs);
        } else if (e.lock == Event.LOCK_UNLOCKED) {
            reconcileObservedUnlocked(g, s, nowMs);
        }
        if (e.speed > 0.0) {
            // A moving car drops departure candidates and cancels automatic door commands in flight.
            if (e.speedPresent) g.b.lastSpeedPositiveMs(nowMs);
            g.b.autoUnlockAcPending(false).confirmedLockPending(false)
                    .directionalDepartureProof(false)
                    .lastPhysicalStepMs(0L).lastPhysicalStepWindowCount(0);
            boolean pendingRetryAfterCancel = false;
            if (s.cmdInFlight && s.cmdInFlightDir == State.CmdDir.UNLOCK
                    && s.cmdInFlightOrigin == Command.DoorOrigin.AUTO_APPROACH) {
                g.out.add(new Command.CancelDoorCommand(
                        s.cmdInFlightGeneration, s.cmdInFlightOrigin));
                g.clearInFlight();
                g.b.cmdInFlightStartMs(0L)
                        .contextCanceledAckDir(State.CmdDir.UNLOCK)
                        .contextCanceledAckGeneration(s.cmdInFlightGeneration)
                        .autoUnlockAcPending(false);
                pendingRetryAfterCancel = true;
            }
            if (s.cmdInFlight && s.cmdInFlightDir == State.CmdDir.LOCK
                    && s.cmdInFlightOrigin != Command.DoorOrigin.USER) {
                g.out.add(new Command.CancelDoorCommand(
                        s.cmdInFlightGeneration, s.cmdInFlightOrigin));
                g.clearInFlight();
                g.b.cmdInFlightStartMs(0L)
                        .contextCanceledAckDir(State.CmdDir.LOCK)
                        .contextCanceledAckGeneration(s.cmdInFlightGeneration)
                        .lockedThisEpisode(s.lockBelief == State.LockBelief.LOCKED);
                pendingRetryAfterCancel = true;
            }
            if (s.autoUnlockAcPending && g.pendingIntent == State.CmdDir.CLIMATE_ON) {
                g.setPending(State.CmdDir.NONE);
            }
            if (s.lockConfirmPending) {
                g.b.lockConfirmPending(false).farConfirmDeadlineMs(0L)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE)
                        .departureConfirmed(false);
                g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
            }
            if (g.pendingIntent == State.CmdDir.UNLOCK
                    && g.pendingIntentOrigin == Command.DoorOrigin.AUTO_APPROACH) {
                g.setPending(State.CmdDir.NONE);
            } else if (g.pendingIntent == State.CmdDir.LOCK
                    && g.pendingIntentOrigin != Command.DoorOrigin.USER) {
                g.setPending(State.CmdDir.NONE);
            }
            // Movement with any sign of occupancy sets the drive latch and closes the lens window.
            // In this file the latch is cleared by an audio disconnect and by a fresh auto-start
            // climate-on ack.
            boolean occupied = s.near || s.audioBtConnected || s.lensActive(nowMs);
            if (!s.driveLatch && occupied) {
                g.b.driveLatch(true).lensStartMs(0L);
                if (s.lensStartMs > 0L) g.out.add(new Command.CancelTimer(Command.TimerKind.LENS));
            }
            // Only user door intents are replayed; automatic ones were dropped above.
            if (pendingRetryAfterCancel) {
                refireUserDoorPendingAfterContextCancel(g, nowMs);
            }
        }
        return g.result();
    }

    /**
     * Turning climate off resets the engine-off request, prompts, delegation and off-cancel
     * deadline, and syncs the occupancy veto to the current connection. Turning it on only records
     * the state.
     */
    private static Result onManualClimateObserved(State s, Event.ManualClimateObserved e) {
        State.Builder b = s.toBuilder().climateOn(e.climateOn)
                .autoUnlockAcPending(false).autoStartClimateOnPending(false);
        List<Command> out = new ArrayList<>();
        if (!e.climateOn) {
            b.engineOffRequested(false).audioBtOccupancyVeto(s.audioBtConnected)
                    .offCancelDeadlineMs(0L)
                    .offPromptSent(false).offPromptMs(0L).offReminderSent(false)
                    .userDelegated(false);
            if (s.lensStartMs > 0L) {
                b.lensStartMs(0L);
                out.add(new Command.CancelTimer(Command.TimerKind.LENS));
            }
            // The deadline was set to 0 above either way; this only cancels a timer that was
            // actually running.
            if (s.offCancelDeadlineMs > 0L) out.add(new Command.CancelTimer(Command.TimerKind.OFF_CANCEL));
        }
        return out.isEmpty() ? new Result(b.build(), NONE) : new Result(b.build(), out);
    }

    /**
     * A manual unlock while an automatic lock is in flight cancels that lock. The observed belief
     * is stamped as a command belief too, so fire does not treat a manual lock as a lock observed
     * after arrival. It also lifts the automatic-lock retry block.
     */
    private static Result onManualLockObserved(State s, Event.ManualLockObserved e, long nowMs) {
        Gate g = new Gate(s);
        if (!e.locked && s.cmdInFlight
                && s.cmdInFlightDir == State.CmdDir.LOCK
                && s.cmdInFlightOrigin != Command.DoorOrigin.USER) {
            g.out.add(new Command.CancelDoorCommand(
                    s.cmdInFlightGeneration, s.cmdInFlightOrigin));
            g.clearInFlight();
            g.b.cmdInFlightStartMs(0L)
                    .contextCanceledAckDir(State.CmdDir.LOCK)
                    .contextCanceledAckGeneration(s.cmdInFlightGeneration);
        }
        g.b.lockBelief(e.locked ? State.LockBelief.LOCKED : State.LockBelief.UNLOCKED)
                .lockBeliefMs(nowMs).lastCommandBeliefMs(nowMs)
                .confirmedLockPending(false)
                .lockConfirmPending(false).farConfirmDeadlineMs(0L)
                .farBackstopFromBleLost(false)
                .departureCandidateKind(State.DepartureCandidateKind.NONE)
                .autoLockRetryBlockedUntilMs(0L);
        g.out.add(new Command.PersistBelief(e.locked, nowMs));
        if (s.lockConfirmPending) {
            g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
        }
        if (e.locked) {
            g.b.lockedThisEpisode(true);
        } else {
            g.b.unlockedThisEpisode(true).lockedThisEpisode(false).departureConfirmed(false);
        }
        return g.result();
    }

    /**
     * Results are handled in order: canceled-command marker, stale generation, unmatched result,
     * then the normal per-kind handling with a replay of the pending intent.
     */
    private static Result onCommandAcked(State s, Event.CommandAcked e, long nowMs) {
        Gate g = new Gate(s);
        if (absorbsCanceledTerminal(s, e.commandKind, e.generation)) {
            // A result for a context-canceled command only consumes the cancel marker.
            g.b.contextCanceledAckDir(State.CmdDir.NONE)
                    .contextCanceledAckGeneration(0L);
            return g.result();
        }
        if (e.generation > 0L && !matchesInFlight(s, e.commandKind, e.generation)) {
            // A result for a stale generation changes nothing.
            return g.result();
        }
        // Reached only with generation 0. With nothing in flight, a climate result is treated as a
        // manual climate change; otherwise a door result updates only the belief.
        if (!matchesInFlight(s, e.commandKind, e.generation)) {
            if (!s.cmdInFlight
                    && (e.commandKind == Event.CommandKind.CLIMATE_ON || e.commandKind == Event.CommandKind.CLIMATE_OFF)) {
                return onManualClimateObserved(s,
                        new Event.ManualClimateObserved(e.commandKind == Event.CommandKind.CLIMATE_ON));
            }
            applyObservedLockBelief(g, e.commandKind, nowMs);
            return g.result();
        }
        g.clearInFlight();
        switch (e.commandKind) {
            case LOCK: {
                // A confirmed lock closes every departure path and lifts the retry block.
                g.b.lockBelief(State.LockBelief.LOCKED).lockBeliefMs(nowMs).lastCommandBeliefMs(nowMs)
                        .lockedThisEpisode(true)
                        .autoLockRetryBlockedUntilMs(0L)
                        .confirmedLockPending(false)
                        .lockConfirmPending(false).farConfirmDeadlineMs(0L)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE);
                g.out.add(new Command.PersistBelief(true, nowMs));
                break;
            }
            case UNLOCK: {
                // Computed from the pre-event state. Example: an unlock acked while away, engine
                // off and not yet locked re-arms a far-only dwell so the car locks again after 10
                // seconds.
                boolean idleUnlock = !s.near && !s.engineOn() && s.unlockedThisEpisode
                        && !s.lockedThisEpisode && !s.lockConfirmPending;
                g.b.lockBelief(State.LockBelief.UNLOCKED).lockBeliefMs(nowMs).lastCommandBeliefMs(nowMs)
                        .unlockedThisEpisode(true).lockedThisEpisode(false).departureConfirmed(false)
                        .lockConfirmPending(false).farConfirmDeadlineMs(0L)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE)
                        .confirmedLockPending(false);
                g.out.add(new Command.PersistBelief(false, nowMs));
                if (s.lockConfirmPending) {
                    g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                }
                // An unlock while away with the engine off arms the far-only lock dwell.
                if (idleUnlock) {
                    g.b.lockConfirmPending(true)
                            .farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_DELAY_MS)
                            .farBackstopFromBleLost(false)
                            .departureCandidateKind(State.DepartureCandidateKind.FAR_ONLY);
                    g.out.add(new Command.ScheduleTimer(
                            Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_DELAY_MS));
                }
                // The in-flight command was cleared above, so the chained climate-on emits now
                // unless fire stores it as pending or rejects it.
                if (s.autoUnlockAcPending && autoStartClimateContextEligible(s, nowMs)
                        && fire(g, State.CmdDir.CLIMATE_ON, nowMs)) {
                    g.b.acFiredThisEpisode(true)
                            .autoStartClimateOnPending(true);
                }
                g.b.autoUnlockAcPending(false);
                break;
            }
            case CLIMATE_ON: {
                // A climate-on acked while driving, after speed was seen since the command
                // started, counts as a resumed drive climate.
                boolean resumedDriveAc = s.driveLatch
                        && s.cmdInFlightDir == State.CmdDir.CLIMATE_ON
                        && s.cmdInFlightStartMs > 0L && s.lastSpeedPositiveMs >= s.cmdInFlightStartMs;
                // Only a fresh auto-start climate-on opens the lens window; a drive-resume one does not.
                boolean freshAutoStartOn = s.autoStartClimateOnPending && !s.driveLatch && !resumedDriveAc;
                g.b.climateOn(true)
                        .autoUnlockAcPending(false).autoStartClimateOnPending(false);
                if (freshAutoStartOn) {
                    // The lens window starts at the ack time reported by the event, and the drive
                    // latch and speed timestamp are cleared.
                    g.b.driveLatch(false).lastSpeedPositiveMs(0L)
                            .lensStartMs(e.ackMs);
                    if (s.audioBtConnected) g.b.audioBtOccupancyVeto(true);
                    g.out.add(new Command.ScheduleTimer(Command.TimerKind.LENS, LENS_WINDOW_MS));
                } else {
                    g.b.lensStartMs(0L);
                }
                break;
            }
            case CLIMATE_OFF: {
                g.b.climateOn(false).engineOffRequested(false)
                        .audioBtOccupancyVeto(s.audioBtConnected)
                        .autoStartClimateOnPending(false);
                if (s.lensStartMs > 0L) {
                    g.b.lensStartMs(0L);
                    g.out.add(new Command.CancelTimer(Command.TimerKind.LENS));
                }
                // Requested engine-off landed while a dwell was pending away from the car: lock now.
                if (s.engineOffRequested && s.lockConfirmPending
                        && !s.near && s.unlockedThisEpisode && !s.lockedThisEpisode
                        && !s.audioBtConnected) {
                    g.b.lockConfirmPending(false).farConfirmDeadlineMs(0L)
                            .farBackstopFromBleLost(false)
                            .departureCandidateKind(State.DepartureCandidateKind.NONE)
                            .departureConfirmed(true);
                    g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                    if (fireConfirmedDepartureLock(g, s, nowMs)) g.b.lockedThisEpisode(true);
                }
                break;
            }
            default: break;
        }
        // The snapshot carries this ack's effects, so pendingStillWanted judges the pending intent
        // against the new belief.
        reevaluatePending(g, g.snapshot(), nowMs, e.commandKind);
        return g.result();
    }

    /**
     * Unlike acks, any result that does not match the in-flight command is ignored. Matching
     * failures clear the in-flight command, apply a short or long backoff depending on the code,
     * and replay the pending intent.
     */
    private static Result onCommandFailed(State s, Event.CommandFailed e, long nowMs) {
        Gate g = new Gate(s);
        if (absorbsCanceledTerminal(s, e.commandKind, e.generation)) {
            // See onCommandAcked: only consume the cancel marker.
            g.b.contextCanceledAckDir(State.CmdDir.NONE)
                    .contextCanceledAckGeneration(0L);
            return g.result();
        }
        if (e.generation > 0L && !matchesInFlight(s, e.commandKind, e.generation)) {
            return g.result();
        }
        if (!matchesInFlight(s, e.commandKind, e.generation)) {
            return g.result();
        }
        // Belief already turned LOCKED during this command.
        boolean locked = s.lockBelief == State.LockBelief.LOCKED
                && s.lockBeliefMs > 0L && s.cmdInFlightStartMs > 0L
                && s.lockBeliefMs >= s.cmdInFlightStartMs
                && s.lastCommandBeliefMs >= s.cmdInFlightStartMs;
        // A zero code after sending leaves it unknown whether the car received the command.
        boolean postSendDeliveryUnknown = !locked
                && e.code == 0
                && e.phase == Event.FailurePhase.POST_SEND;
        // Both a lock that seems to have landed and an unknown delivery count as an uncertain lock
        // outcome for the replay.
        boolean lockOutcomeDefinitelyUnknown = locked || postSendDeliveryUnknown;
        // Marks the outcome unknown for any zero-code failure that was not before sending; the
        // replay basis further down uses its own rule.
        if (e.commandKind == Event.CommandKind.LOCK && !locked) {
            g.b.lockedThisEpisode(false);
            if (e.code == 0 && e.phase != Event.FailurePhase.PRE_SEND) {
                // The lock may have reached the car; its outcome stays unknown for now.
                g.b.lockOutcomeUnknownMs(nowMs);
            }
        }
        if (e.commandKind == Event.CommandKind.UNLOCK) {
            g.b.autoUnlockAcPending(false);
            if (s.autoUnlockAcPending && g.pendingIntent == State.CmdDir.CLIMATE_ON) {
                g.setPending(State.CmdDir.NONE);
            }
        } else if (e.commandKind == Event.CommandKind.CLIMATE_ON) {
            g.b.autoStartClimateOnPending(false);
        } else if (e.commandKind == Event.CommandKind.CLIMATE_OFF) {
            g.b.engineOffRequested(false);
        }
        // Failure code 6024: back off and re-evaluate the pending intent.
        if (e.code == Event.CODE_BUSY_6024) {
            g.clearInFlight();
            g.b.cooldownUntilMs(nowMs + COOLDOWN_MS);
            // The pending intent is judged against the pre-event state, not a snapshot.
            reevaluatePending(g, s, nowMs);
            return g.result();
        }
        // Failure code 6004 on a lock: back off automatic locks; only a user or opposing pending
        // intent is retried.
        if (e.code == Event.CODE_LOCK_FAIL_6004 && e.commandKind == Event.CommandKind.LOCK) {
            if (s.cmdInFlightOrigin != Command.DoorOrigin.USER) {
                g.b.autoLockRetryBlockedUntilMs(nowMs + AUTO_LOCK_RETRY_BACKOFF_MS);
            }
            if (s.pendingIntent != State.CmdDir.NONE
                    && (isOpposing(State.CmdDir.LOCK, s.pendingIntent)
                    || s.pendingIntentOrigin == Command.DoorOrigin.USER)) {
                State.CmdDir intent = s.pendingIntent;
                Command.DoorOrigin intentOrigin = s.pendingIntentOrigin;
                g.clearInFlight();
                g.setPending(State.CmdDir.NONE);
                fireIfPendingStillWanted(g, s, intent, intentOrigin, nowMs);
                return g.result();
            }
            g.clearInFlight();
            if (s.pendingIntent != State.CmdDir.NONE) g.setPending(State.CmdDir.NONE);
            return g.result();
        }
        // Other failures set the 3-second cooldown and replay the pending intent; a zero-code
        // failure after sending is passed on as possibly delivered.
        g.clearInFlight();
        g.b.cooldownUntilMs(nowMs + COOLDOWN_MS);
        reevaluatePending(g,
                replayBasis(s, e.commandKind, lockOutcomeDefinitelyUnknown, nowMs),
                nowMs,
                e.commandKind,
                e.code == 0 && e.phase == Event.FailurePhase.POST_SEND);
        return g.result();
    }

    /**
     * For an uncertain lock outcome, the state used for the replay is marked unknown at nowMs,
     * which keeps a user's pending unlock wanted for the next two minutes.
     */
    private static State replayBasis(
            State state,
            Event.CommandKind outcome,
            boolean lockOutcomeDefinitelyUnknown,
            long nowMs) {
        if (outcome != Event.CommandKind.LOCK || !lockOutcomeDefinitelyUnknown) {
            return state;
        }
        // Replay against a state that marks the lock outcome as unknown.
        return state.toBuilder().lockOutcomeUnknownMs(nowMs).build();
    }

    /**
     * Used for unmatched door results; climate kinds change nothing here.
     */
    private static void applyObservedLockBelief(Gate g, Event.CommandKind kind, long nowMs) {
        if (kind == Event.CommandKind.LOCK) {
            g.b.lockBelief(State.LockBelief.LOCKED).lockBeliefMs(nowMs).lastCommandBeliefMs(nowMs);
            g.out.add(new Command.PersistBelief(true, nowMs));
        } else if (kind == Event.CommandKind.UNLOCK) {
            g.b.lockBelief(State.LockBelief.UNLOCKED).lockBeliefMs(nowMs).lastCommandBeliefMs(nowMs);
            g.out.add(new Command.PersistBelief(false, nowMs));
        }
    }

    private static void reevaluatePending(Gate g, State s, long nowMs) {
        reevaluatePending(g, s, nowMs, null, false);
    }

    private static void reevaluatePending(Gate g, State s, long nowMs, Event.CommandKind kind) {
        reevaluatePending(g, s, nowMs, kind, false);
    }

    /**
     * Decides what follows a finished command in three stages. A user intent is fired if still
     * wanted; otherwise a remembered departure lock is fired or dropped; then any automatic
     * pending intent is consumed and fired, deferred into a dwell, or dropped.
     */
    private static void reevaluatePending(
            Gate g, State s, long nowMs, Event.CommandKind kind, boolean postSendLockUnknown) {
        State.CmdDir p = g.pendingIntent;
        Command.DoorOrigin intentOrigin = g.pendingIntentOrigin;

        // A user's pending intent is re-fired while still wanted; otherwise it is cleared.
        if (p != State.CmdDir.NONE && intentOrigin == Command.DoorOrigin.USER) {
            // A user LOCK pending behind a failed UNLOCK that may have reached the car is carried
            // regardless of the belief.
            boolean carry = (p == State.CmdDir.LOCK && kind == Event.CommandKind.UNLOCK
                    && postSendLockUnknown)
                    || pendingStillWanted(p, intentOrigin, s, nowMs);
            g.setPending(State.CmdDir.NONE);
            // When fire only stores the intent again, the stored copy stays pending and the stages
            // below run with no local intent.
            if (carry && fire(g, p, intentOrigin, nowMs)) {
                g.b.confirmedLockPending(false);
                if (s.lockConfirmPending) {
                    g.b.lockConfirmPending(false).farConfirmDeadlineMs(0L)
                            .farBackstopFromBleLost(false)
                            .departureCandidateKind(State.DepartureCandidateKind.NONE);
                    g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                }
                if (p == State.CmdDir.LOCK) {
                    g.b.lockedThisEpisode(true).departureConfirmed(true);
                } else if (p == State.CmdDir.UNLOCK) {
                    g.b.unlockedThisEpisode(true).lockedThisEpisode(false).departureConfirmed(false);
                }
                return;
            }
            // The user intent has been handled, so the stages below see no pending intent.
            p = State.CmdDir.NONE;
            intentOrigin = Command.DoorOrigin.SYSTEM;
        }

        // A remembered departure lock is re-checked: occupancy turns it into an occupied dwell; a
        // far, unlocked car with a fresh reading fires it; any other case forgets it and drops an
        // automatic pending lock.
        if (s.confirmedLockPending) {
            if (audioBtOccupancyActive(s)) {
                g.b.confirmedLockPending(false);
                if (!s.lockConfirmPending) {
                    armPendingLockDwell(
                            g, s, nowMs, State.DepartureCandidateKind.OCCUPIED_STEPS);
                }
                return;
            }
            if (!s.lockedThisEpisode && !s.near && hasFreshFarForLock(s, nowMs)) {
                // A pending climate-off for a requested engine-off goes first, and the remembered
                // lock waits for its result.
                if (!(p == State.CmdDir.CLIMATE_OFF && s.engineOffRequested
                        && pendingStillWanted(p, s, nowMs))) {
                    // The lock takes a pending lock's origin, so a user's lock keeps its user
                    // status and skips the automatic vetoes.
                    Command.DoorOrigin lockOrigin =
                            p == State.CmdDir.LOCK ? intentOrigin : Command.DoorOrigin.SYSTEM;
                    if (p == State.CmdDir.LOCK) g.setPending(State.CmdDir.NONE);
                    if (fire(g, State.CmdDir.LOCK, lockOrigin, nowMs)) {
                        g.b.confirmedLockPending(false).lockedThisEpisode(true)
                                .departureConfirmed(true);
                        return; // the fresh lock supersedes the carried intent
                    }
                }
            } else {
                g.b.confirmedLockPending(false);
                if (p == State.CmdDir.LOCK && intentOrigin != Command.DoorOrigin.USER) {
                    g.setPending(State.CmdDir.NONE);
                    p = State.CmdDir.NONE;
                }
            }
        }

        if (p != State.CmdDir.NONE) {
            // The pending intent is consumed whether or not it fires.
            g.setPending(State.CmdDir.NONE);
            if (!pendingStillWanted(p, intentOrigin, s, nowMs)) return;
            if (p == State.CmdDir.LOCK && intentOrigin != Command.DoorOrigin.USER
                    && audioBtOccupancyActive(s)) {
                armPendingLockDwell(
                        g, s, nowMs, State.DepartureCandidateKind.OCCUPIED_STEPS);
                return;
            }
            // Example: an automatic lock queued while an unlock ran becomes a 10-second far-only
            // dwell instead of firing as soon as the unlock is acked.
            if (p == State.CmdDir.LOCK && kind == Event.CommandKind.UNLOCK
                    && intentOrigin != Command.DoorOrigin.USER) {
                // An automatic lock pending behind an unlock waits for a far-only dwell.
                armPendingLockDwell(g, s, nowMs);
                return;
            }
            if (fire(g, p, intentOrigin, nowMs)) {
                if (p == State.CmdDir.LOCK) {
                    g.b.lockedThisEpisode(true).departureConfirmed(true);
                } else if (p == State.CmdDir.UNLOCK) {
                    g.b.unlockedThisEpisode(true).lockedThisEpisode(false).departureConfirmed(false);
                    if (intentOrigin == Command.DoorOrigin.AUTO_APPROACH
                            && autoStartClimateContextEligible(s, nowMs)) {
                        g.b.autoUnlockAcPending(true);
                    }
                } else if (p == State.CmdDir.CLIMATE_ON && s.autoUnlockAcPending) {
                    g.b.acFiredThisEpisode(true).autoUnlockAcPending(false)
                            .autoStartClimateOnPending(true);
                }
            }
        }
    }

    /**
     * The default dwell kind is FAR_ONLY.
     */
    private static void armPendingLockDwell(Gate g, State s, long nowMs) {
        armPendingLockDwell(g, s, nowMs, State.DepartureCandidateKind.FAR_ONLY);
    }

    /**
     * An existing dwell is never restarted and the delay is always 10 seconds, whatever the kind.
     * departureConfirmed is set either way, which pendingStillWanted requires for an automatic
     * lock.
     */
    private static void armPendingLockDwell(
            Gate g, State s, long nowMs, State.DepartureCandidateKind kind) {
        if (!s.lockConfirmPending) {
            g.b.lockConfirmPending(true).farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_DELAY_MS)
                    .farBackstopFromBleLost(false)
                    .departureCandidateKind(kind);
            g.out.add(new Command.ScheduleTimer(Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_DELAY_MS));
        }
        g.b.departureConfirmed(true);
    }

    /**
     * Same bookkeeping as the last stage of reevaluatePending, for a single intent replayed after
     * a context cancel or a 6004 failure.
     */
    private static void fireIfPendingStillWanted(
            Gate g, State s, State.CmdDir dir, Command.DoorOrigin origin, long nowMs) {
        if (pendingStillWanted(dir, origin, s, nowMs)) {
            if (dir == State.CmdDir.LOCK && origin != Command.DoorOrigin.USER
                    && audioBtOccupancyActive(s)) {
                armPendingLockDwell(
                        g, s, nowMs, State.DepartureCandidateKind.OCCUPIED_STEPS);
                return;
            }
            if (fire(g, dir, origin, nowMs)) {
                if (dir == State.CmdDir.LOCK) {
                    g.b.lockedThisEpisode(true).departureConfirmed(true);
                } else if (dir == State.CmdDir.UNLOCK) {
                    g.b.unlockedThisEpisode(true).lockedThisEpisode(false).departureConfirmed(false);
                    if (origin == Command.DoorOrigin.AUTO_APPROACH
                            && autoStartClimateContextEligible(s, nowMs)) {
                        g.b.autoUnlockAcPending(true);
                    }
                } else if (dir == State.CmdDir.CLIMATE_ON && s.autoUnlockAcPending) {
                    g.b.acFiredThisEpisode(true).autoUnlockAcPending(false)
                            .autoStartClimateOnPending(true);
                }
            }
        }
    }

    private static boolean pendingStillWanted(State.CmdDir dir, State s, long nowMs) {
        return pendingStillWanted(dir, Command.DoorOrigin.SYSTEM, s, nowMs);
    }

    /**
     * User door intents follow the belief alone; everything else is judged by the automatic rules
     * below.
     */
    private static boolean pendingStillWanted(
            State.CmdDir dir, Command.DoorOrigin origin, State s, long nowMs) {
        if (origin == Command.DoorOrigin.USER) {
            if (dir == State.CmdDir.LOCK) {
                return s.lockBelief != State.LockBelief.LOCKED;
            }
            if (dir == State.CmdDir.UNLOCK) {
                // Wanted while not believed unlocked, or while a lock outcome is still unknown.
                return s.lockBelief != State.LockBelief.UNLOCKED
                        || lockOutcomeUnknownActive(s, nowMs);
            }
        }
        switch (dir) {
            case LOCK:
                // An automatic lock stays wanted only after a confirmed departure, with no lock
                // yet in this episode and the phone away.
                return s.autoLockOnDeparture && s.departureConfirmed && !s.lockedThisEpisode
                        && !s.near;
            case UNLOCK:
                return s.near && !s.unlockedThisEpisode && !s.driveVetoActive(nowMs)
                        && canApproachUnlock(s, s.regime(nowMs), true, nowMs);
            case CLIMATE_ON:
                if (s.autoUnlockAcPending) {
                    // An auto-start climate-on stays wanted while its context does.
                    return autoStartClimateContextEligible(s, nowMs);
                }
                // A plain climate-on is wanted while climate is believed off.
                return !s.climateOn;
            case CLIMATE_OFF:
                // Example: a requested engine-off with the engine running stays wanted; otherwise
                // climate that is on is turned off only when the app may auto-off, the user has
                // not delegated and the phone is away.
                return (s.engineOffRequested && s.engineOn())
                        || (s.climateOn && s.appMayAutoOff(nowMs) && !s.userDelegated && !s.near);
            default:
                return false;
        }
    }

    /**
     * Handles notification buttons; user door taps go through fire as USER, which skips the
     * automatic lock vetoes.
     */
    private static Result onTap(State s, Event.NotificationActionTapped e, long nowMs) {
        Gate g = new Gate(s);
        switch (e.action) {
            case ENGINE_OFF:
                // The engine-off request is recorded whether or not the command fires now.
                fire(g, State.CmdDir.CLIMATE_OFF, nowMs);
                g.b.userDelegated(true).engineOffRequested(true);
                break;
            case LOCK:
                if (fire(g, State.CmdDir.LOCK, Command.DoorOrigin.USER, nowMs)) {
                    g.b.lockedThisEpisode(true);
                }
                // A user lock lifts the automatic retry block even when it was only queued.
                g.b.autoLockRetryBlockedUntilMs(0L);
                break;
            case UNLOCK:
                // Departure tracking is torn down whether or not the unlock emits; the timer is
                // canceled only when a dwell was pending.
                if (s.lockConfirmPending) {
                    g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
                }
                if (fire(g, State.CmdDir.UNLOCK, Command.DoorOrigin.USER, nowMs)) {
                    g.b.unlockedThisEpisode(true);
                }
                g.b.lockedThisEpisode(false)
                        .autoLockRetryBlockedUntilMs(0L)
                        .departureConfirmed(false).directionalDepartureProof(false)
                        .lastPhysicalStepMs(0L).lastPhysicalStepWindowCount(0)
                        .lockConfirmPending(false)
                        .farConfirmDeadlineMs(0L).farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE)
                        .confirmedLockPending(false);
                break;
            case AC_TOGGLE:
                // A toggle expresses the current intent; any carried climate start is stale.
                g.b.autoUnlockAcPending(false).autoStartClimateOnPending(false);
                // The direction comes from the believed climate state at tap time.
                fire(g, s.climateOn ? State.CmdDir.CLIMATE_OFF : State.CmdDir.CLIMATE_ON, nowMs);
                break;
            case AC_OFF:
                g.b.autoUnlockAcPending(false).autoStartClimateOnPending(false);
                fire(g, State.CmdDir.CLIMATE_OFF, nowMs);
                g.b.userDelegated(true).engineOffRequested(true);
                break;
            default: break;
        }
        return g.result();
    }

    /**
     * Runs three independent expiry checks: the lens window, the departure dwell deadline and the
     * off-cancel countdown. Expired work is acted on and its deadline cleared.
     */
    private static Result onTick(State s, long nowMs) {
        Gate g = new Gate(s);
        boolean acted = false;

        // The lens window closes after 180 seconds unless the drive latch holds it open.
        if (s.lensStartMs > 0L && nowMs - s.lensStartMs >= LENS_WINDOW_MS && !s.driveLatch) {
            g.b.lensStartMs(0L);
            g.out.add(new Command.CancelTimer(Command.TimerKind.LENS));
            acted = true;
        }

        if (s.lockConfirmPending && s.farConfirmDeadlineMs > 0L && nowMs >= s.farConfirmDeadlineMs) {
            State.Regime regime = s.regime(nowMs);
            // Away from the car the far backstop always holds; while near it holds only when a BLE
            // loss backs the dwell.
            boolean farBackstop = s.near ? s.farBackstopFromBleLost : true;
            boolean freshFar = hasFreshFarForLock(s, nowMs);
            boolean canLockFreshFar = !s.lockedThisEpisode
                    && farBackstop && freshFar && s.autoLockOnDeparture;
            State.DepartureCandidateKind candidate = candidateKind(s);
            // Without occupancy and with no lock yet, a missing backstop or a stale reading closes
            // the dwell for good.
            if (!s.audioBtConnected && !s.lockedThisEpisode
                    && (!farBackstop || !freshFar)) {
                g.b.lockConfirmPending(false).farConfirmDeadlineMs(0L)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE)
                        .departureConfirmed(false);
                g.out.add(new Command.CancelTimer(Command.TimerKind.SUSTAINED_FAR));
            }
            // Each wait pushes the deadline back by 10 seconds. Example for boarding: anchor at
            // 100_000 and a tick at 110_000 is within the 15-second grace and waits; at 115_000 it
            // no longer waits.
            boolean waitUninterpreted =
                    canLockFreshFar
                            && candidate == State.DepartureCandidateKind.FAR_ONLY
                            && !hasDepartureCorroborationForBackstop(s, nowMs);
            boolean waitOccupied = canLockFreshFar && audioBtOccupancyActive(s);
            boolean waitDriving = canLockFreshFar && s.driveVetoActive(nowMs);
            long boardingAnchor = boardingGraceAnchor(s);
            boolean waitBoarding = canLockFreshFar
                    && s.engineOn() && !s.audioBtConnected && !s.farBackstopFromBleLost
                    && candidate != State.DepartureCandidateKind.BLE_ABSENCE
                    && !s.driveLatch
                    && s.unlockedThisEpisode && s.lastFilteredRssi != Integer.MIN_VALUE
                    && boardingAnchor > 0L && nowMs >= boardingAnchor
                    && nowMs - boardingAnchor < BOARDING_AUDIO_BT_GRACE_MS;
            // Any of these waits defers the lock by another dwell.
            boolean deferLock = waitUninterpreted || waitOccupied || waitDriving || waitBoarding;
            if (deferLock) {
                g.b.farConfirmDeadlineMs(nowMs + LOCK_CONFIRM_DELAY_MS);
                g.out.add(new Command.ScheduleTimer(Command.TimerKind.SUSTAINED_FAR, LOCK_CONFIRM_DELAY_MS));
            }
            boolean fired = false;
            if (!deferLock && canLockFreshFar) {
                // While another command is in flight, remember the lock instead of sending it,
                // unless the fail ladder is running an opposing command.
                boolean unsafeParallelSend =
                        g.cmdFailLadder && isOpposing(g.cmdInFlightDir, State.CmdDir.LOCK);
                if (g.cmdInFlight && !unsafeParallelSend) {
                    g.b.confirmedLockPending(true);
                } else {
                    fired = fire(
                            g,
                            State.CmdDir.LOCK,
                            Command.DoorOrigin.SYSTEM,
                            nowMs,
                            hasFastDirectionalDeparture(s, regime, nowMs));
                }
                // Set even when the lock was only remembered or vetoed, so a later replay sees the
                // departure as confirmed.
                g.b.departureConfirmed(true);
                if (fired) g.b.lockedThisEpisode(true)
                        .confirmedLockPending(false);
                boolean appWillTurnOff = s.appMayAutoOff(nowMs)
                        && s.autoOffEnabled && !s.userDelegated;
                if (regime == State.Regime.AUTO_START && appWillTurnOff
                        && s.offCancelDeadlineMs == 0L) {
                    g.b.offCancelDeadlineMs(nowMs + OFF_CANCEL_WINDOW_MS);
                    g.out.add(new Command.ScheduleTimer(Command.TimerKind.OFF_CANCEL, OFF_CANCEL_WINDOW_MS));
                } else if (s.engineOn() && !s.userDelegated && !appWillTurnOff) {
                    emitOffPrompt(g, s, nowMs);
                }
            }
            // Without a fresh reading the dwell is closed only by the earlier clear. When
            // occupancy or a lock kept it open, the flag stays set with a passed deadline and the
            // next tick checks it again.
            if (freshFar && !deferLock) {
                g.b.lockConfirmPending(false).farConfirmDeadlineMs(0L)
                        .farBackstopFromBleLost(false)
                        .departureCandidateKind(State.DepartureCandidateKind.NONE);
            }
            acted = true;
        }

        if (s.offCancelDeadlineMs > 0L && nowMs >= s.offCancelDeadlineMs) {
            // The off-cancel window elapsed: turn climate off only if still allowed and away.
            if (s.appMayAutoOff(nowMs) && s.autoOffEnabled && !s.userDelegated && !s.near) {
                fire(g, State.CmdDir.CLIMATE_OFF, nowMs);
            }
            g.b.offCancelDeadlineMs(0L);
            acted = true;
        }

        // When no check fired and nothing was emitted, the state object is returned unchanged.
        return (acted || !g.out.isEmpty()) ? g.result() : noChange(s);
    }

    /**
     * The order matters: a BLE backstop or no sample passes; a reading above the lock threshold
     * fails; an occupied candidate away from the car passes; otherwise the sample must be at most
     * 15 seconds old or have no timestamp.
     */
    private static boolean hasFreshFarForLock(State s, long nowMs) {
        if (s.farBackstopFromBleLost) return true;
        // No RSSI sample yet.
        if (s.lastFilteredRssi == Integer.MIN_VALUE) return true;
        if (s.lastFilteredRssi > s.lockRssi) return false;
        // An occupied-steps candidate away from the car needs no fresh sample.
        if (s.lockConfirmPending
                && s.departureCandidateKind == State.DepartureCandidateKind.OCCUPIED_STEPS
                && !s.near) return true;
        return s.lastRssiMs <= 0L
                || (nowMs >= s.lastRssiMs && nowMs - s.lastRssiMs <= FAR_SAMPLE_FRESH_MS);
    }

    /**
     * Example: lockRssi -75 gives a threshold of -90, so a reading of -92 corroborates and -90
     * does not.
     */
    private static boolean hasDepartureCorroborationForBackstop(State s, long nowMs) {
        if (s.farBackstopFromBleLost) return true;
        if (s.lastRssiMs == 0L || s.lastFilteredRssi == Integer.MIN_VALUE) return true;
        // Corroboration needs a sample strictly below the collapse threshold.
        return s.lastFilteredRssi < collapseCorroborationRssi(s.lockRssi);
    }

    /**
     * Replaces thresholds and feature switches only; running dwells, timers and commands are left
     * as they are.
     */
    private static Result onSettings(State s, Event.Settings e) {
        return new Result(s.toBuilder()
                .unlockRssi(e.unlockRssi).lockRssi(e.lockRssi)
                .autoOffEnabled(e.autoOffEnabled)
                .dwellMs(e.dwellMs).settleMs(e.settleMs)
                .autoStartEnabled(e.autoStartEnabled)
                .btRegistered(e.btRegistered)
                .autoUnlockOnApproach(e.autoUnlockOnApproach)
                .autoLockOnDeparture(e.autoLockOnDeparture)
                .build(), NONE);
    }

    /**
     * Example: a prompt at 200_000 allows the reminder from 260_000 on. The reminder also sets
     * userDelegated, so no further prompt follows.
     */
    private static void emitOffPrompt(Gate g, State s, long nowMs) {
        if (s.userDelegated) return;
        if (!s.offPromptSent) {
            g.out.add(new Command.Notify(Command.NotifyKind.ENGINE_OFF_PROMPT));
            g.b.offPromptSent(true).offPromptMs(nowMs);
        } else if (!s.offReminderSent && s.offPromptMs > 0L
                && nowMs - s.offPromptMs >= ENGINE_OFF_REMINDER_MIN_MS) {
            // The one-time reminder comes no sooner than 60 seconds after its prompt.
            g.out.add(new Command.Notify(Command.NotifyKind.REMINDER));
            g.b.offReminderSent(true).userDelegated(true);
        }
    }

    /**
     * Example with lockRssi -80: -85 is a weak loss, -70 is not, and -120 is not.
     */
    private static boolean isWeakBleLoss(int filteredRssi, int lockRssi) {
        return filteredRssi > -120 && filteredRssi <= lockRssi;
    }

    /**
     * Pairs the next state with the commands to run; a null list becomes the shared empty list,
     * and any other list is wrapped as an unmodifiable view rather than copied.
     */
    public static final class Result {
        public final State next;
        public final List<Command> commands;
        public Result(State n, List<Command> c) {
            next = n;
            commands = c == null ? NONE : Collections.unmodifiableList(c);
        }
    }
}
