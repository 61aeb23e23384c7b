/*
 * Connects the pure reducer AutoLockStateMachine.reduce to real side effects. Each event passed to
 * dispatch is posted to the scheduler, reduced against the one held State, logged, reported to the
 * host through onTransition, and then its commands are run as host calls or timers. Timer expiries
 * and a periodic tick both come back in through dispatch as Tick events. start begins the periodic
 * tick. stop, or disabling dispatch, cancels the tick and every pending timer but keeps the
 * current State.
 */
package com.cyvovik.bydautolock.service;

import android.os.Handler;
import android.os.Looper;

import com.cyvovik.bydautolock.decision.sm.AutoLockStateMachine;
import com.cyvovik.bydautolock.decision.sm.Command;
import com.cyvovik.bydautolock.decision.sm.Event;
import com.cyvovik.bydautolock.decision.sm.State;
import com.cyvovik.bydautolock.log.LogManager;

import java.util.EnumMap;
import java.util.List;

public final class StateMachineAdapter {
    /**
     * Used both as the delay before the first periodic tick after start and as the gap between
     * later ticks, so the first Tick arrives 5000 ms after start rather than at once.
     */
    public static final long PERIODIC_TICK_MS = 5_000L;
    private static final String TAG = "SMAdapter";

    /**
     * Lets the two-argument constructor take any posting mechanism. All reduction, logging and
     * command execution run inside runnables handed to post, postDelayed and removeCallbacks.
     */
    public interface Scheduler {
        void post(Runnable r);
        void postDelayed(Runnable r, long delayMs);
        void removeCallbacks(Runnable r);
    }

    public static final class HandlerScheduler implements Scheduler {
        /**
         * Bound to the main looper, so every posted runnable runs on the main thread whichever
         * thread called dispatch, start or stop.
         */
        private final Handler h = new Handler(Looper.getMainLooper());
        @Override public void post(Runnable r) {
            h.post(r);
        }
        @Override public void postDelayed(Runnable r, long delayMs) {
            h.postDelayed(r, delayMs);
        }
        @Override public void removeCallbacks(Runnable r) {
            h.removeCallbacks(r);
        }
    }

    private final AdapterHost host;
    private final Scheduler handler;

    /**
     * Checked on the caller's thread before posting and again inside the posted runnable.
     * Volatile, so a change made on another thread is seen by both checks.
     */
    private volatile boolean dispatchEnabled = true;
    /**
     * Only stored and returned by its accessors; nothing else in this class reads it.
     */
    private volatile boolean stateTrackingEnabled = false;
    /**
     * The single copy of machine state. Only the dispatch runnable replaces it, taking the
     * reducer's result as a whole.
     */
    private State state = State.initial();

    /**
     * Holds at most one pending runnable per timer kind. The exact Runnable instance is kept
     * because removeCallbacks cancels by identity.
     */
    private final EnumMap<Command.TimerKind, Runnable> pendingTimers =
            new EnumMap<>(Command.TimerKind.class);

    /**
     * Dispatches a Tick and then reposts itself, so after start it repeats every PERIODIC_TICK_MS
     * until removeCallbacks in start or stop. The Tick is itself posted, so its reduction runs one
     * post later than this run.
     */
    private final Runnable periodicTick = new Runnable() {
        @Override public void run() {
            dispatch(new Event.Tick());
            handler.postDelayed(this, PERIODIC_TICK_MS);
        }
    };

    public StateMachineAdapter(AdapterHost host) {
        this(host, new HandlerScheduler());
    }

    public StateMachineAdapter(AdapterHost host, Scheduler scheduler) {
        this.host = host;
        this.handler = scheduler;
    }

    /**
     * Removes any existing tick post first, so calling start twice does not leave two tick chains
     * running in parallel.
     */
    public void start() {
        handler.removeCallbacks(periodicTick);
        handler.postDelayed(periodicTick, PERIODIC_TICK_MS);
    }

    /**
     * Cancels the periodic tick and every scheduled timer, then empties the map. Dispatch
     * runnables already posted are not removed and still run if dispatch is enabled when they
     * execute.
     */
    public void stop() {
        handler.removeCallbacks(periodicTick);
        for (Runnable r : pendingTimers.values()) handler.removeCallbacks(r);
        pendingTimers.clear();
    }

    public State currentState() {
        return state;
    }

    /**
     * Disabling also calls stop. Enabling again does not restart the periodic tick or re-arm
     * cancelled timers; start must be called again.
     */
    public void setDispatchEnabled(boolean enabled) {
        dispatchEnabled = enabled;
        if (!enabled) stop();
    }

    public boolean isDispatchEnabled() {
        return dispatchEnabled;
    }

    public void setStateTrackingEnabled(boolean enabled) {
        stateTrackingEnabled = enabled;
    }

    public boolean isStateTrackingEnabled() {
        return stateTrackingEnabled;
    }

    /**
     * Null events, and events arriving while disabled, are dropped at once. Otherwise the
     * reduction is deferred to the scheduler, so the caller returns before state changes. Events
     * posted in order are reduced in that order.
     */
    public void dispatch(Event e) {
        if (e == null) return;
        if (!dispatchEnabled) return;
        handler.post(new Runnable() {
            @Override public void run() {
                // Checked again because dispatch may have been disabled between posting and
                // running.
                if (!dispatchEnabled) return;
                // Wall-clock time is read once, so the reducer, both log helpers, the host
                // callback and command execution all see the same nowMs.
                long nowMs = System.currentTimeMillis();
                State before = state;
                AutoLockStateMachine.Result r;
                // If the reducer throws, the state is left unchanged, the event kind and exception
                // are logged, and no commands run.
                try {
                    r = AutoLockStateMachine.reduce(state, e, nowMs);
                } catch (Throwable t) {
                    LogManager.log(TAG, "reduce 예외 · " + e.kind + " · " + t);
                    return;
                }
                // The new state is committed before the second enabled check. If dispatch was
                // turned off meanwhile, the transition is kept but produces no logs, no host
                // callback and no commands.
                state = r.next;
                if (!dispatchEnabled) return;
                logDecision(e, before, state, r.commands, nowMs);
                logDepartureDisposition(e, state, r.commands, nowMs);
                // A throwing onTransition is logged and swallowed, so the commands still execute.
                try {
                    host.onTransition(e, before, state, r.commands, nowMs);
                } catch (Throwable t) {
                    LogManager.log(TAG, "host transition callback failed | " + e.kind + " | " + t);
                }
                // Commands run only after the host has seen the transition.
                execute(r.commands, nowMs);
            }
        });
    }

    /**
     * Runs commands in list order; a null or empty list does nothing, and kinds without a case are
     * ignored. Host exceptions are not caught here, so one that throws ends this run and the rest
     * of the list is skipped.
     */
    private void execute(List<Command> commands, long nowMs) {
        if (commands == null || commands.isEmpty()) return;
        for (Command c : commands) {
            switch (c.kind) {
                case LOCK:
                    host.doLock((Command.Lock) c);
                    break;
                case UNLOCK:
                    host.doUnlock((Command.Unlock) c);
                    break;
                case CLIMATE_ON:
                    host.doClimateOn();
                    break;
                case CLIMATE_OFF:
                    host.doClimateOff();
                    break;
                case NOTIFY:
                    host.doNotify(((Command.Notify) c).notifyKind);
                    break;
                case PERSIST_BELIEF:
                    Command.PersistBelief pb = (Command.PersistBelief) c;
                    host.persistLockBelief(pb.locked, pb.ms);
                    break;
                case SCHEDULE_TIMER:
                    Command.ScheduleTimer st = (Command.ScheduleTimer) c;
                    scheduleTimer(st.timerKind, st.delayMs);
                    break;
                case CANCEL_TIMER:
                    cancelTimer(((Command.CancelTimer) c).timerKind);
                    break;
                case CANCEL_DOOR_COMMAND:
                    host.cancelDoorCommand((Command.CancelDoorCommand) c);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scheduling a kind that is already pending cancels the old runnable first, so re-scheduling
     * restarts the countdown instead of adding a second timer. Negative delays are clamped to 0.
     */
    private void scheduleTimer(final Command.TimerKind kind, long delayMs) {
        cancelTimer(kind);
        // When it fires, the runnable removes its own map entry and dispatches a plain Tick. The
        // timer kind is logged but not passed to the reducer, which sees only the time.
        Runnable r = new Runnable() {
            @Override public void run() {
                pendingTimers.remove(kind);
                LogManager.log(TAG, "OBS|TIMER|FIRE|kind=" + kind);
                dispatch(new Event.Tick());
            }
        };
        pendingTimers.put(kind, r);
        LogManager.log(TAG, "OBS|TIMER|SET|kind=" + kind + "|delayMs=" + Math.max(0L, delayMs));
        handler.postDelayed(r, Math.max(0L, delayMs));
    }

    /**
     * Does nothing when no timer of this kind is pending, and logs only when something was
     * actually cancelled.
     */
    private void cancelTimer(Command.TimerKind kind) {
        Runnable r = pendingTimers.remove(kind);
        if (r != null) {
            handler.removeCallbacks(r);
            LogManager.log(TAG, "OBS|TIMER|CANCEL|kind=" + kind);
        }
    }

    /**
     * Writes one "SM|" line when commands were emitted, when any field compared below differs, or
     * when the event kind is always traced; otherwise it writes nothing. Regime is evaluated for
     * both states at the same nowMs.
     */
    private void logDecision(Event e, State before, State after, List<Command> commands, long nowMs) {
        boolean cmdChanged = commands != null && !commands.isEmpty();
        // Only these fields count as a change. For example, an RSSI sample that moves only
        // lastFilteredRssi and emits no commands produces no line, because that field is not
        // compared and that event kind is not in shouldTraceEvent.
        boolean stateChanged =
                before.near != after.near
                        || before.regime(nowMs) != after.regime(nowMs)
                        || before.unlockedThisEpisode != after.unlockedThisEpisode
                        || before.lockedThisEpisode != after.lockedThisEpisode
                        || before.lockConfirmPending != after.lockConfirmPending
                        || before.farBackstopFromBleLost != after.farBackstopFromBleLost
                        || before.departureCandidateKind != after.departureCandidateKind
                        || before.confirmedLockPending != after.confirmedLockPending
                        || before.driveLatch != after.driveLatch
                        || before.cmdInFlight != after.cmdInFlight
                        || before.cmdInFlightDir != after.cmdInFlightDir
                        || before.autoLockRetryBlockedUntilMs != after.autoLockRetryBlockedUntilMs
                        || before.acFiredThisEpisode != after.acFiredThisEpisode
                        || before.autoUnlockAcPending != after.autoUnlockAcPending
                        || before.autoStartClimateOnPending != after.autoStartClimateOnPending
                        || before.audioBtOccupancyVeto != after.audioBtOccupancyVeto
                        || before.departureConfirmed != after.departureConfirmed;
        if (!cmdChanged && !stateChanged && !shouldTraceEvent(e)) return;
        StringBuilder sb = new StringBuilder()
                .append("SM|").append(eventBrief(e));
        appendResultTiming(sb, e, before, nowMs);
        if (cmdChanged) {
            sb.append(" → ");
            for (Command c : commands) {
                sb.append(cmdBrief(c)).append(' ');
            }
        }
        // Snapshot of the new state. Unset timestamps (zero or less) print "-", and the in-flight
        // fields print "-" when no command is in flight.
        sb.append("| ").append(after.regime(nowMs))
                .append(" near=").append(after.near)
                .append(" nearAge=").append(age(after.lastNearTransitionMs, nowMs))
                .append(" weakAge=").append(age(after.rssiWeakeningSinceMs, nowMs))
                .append(" unl=").append(after.unlockedThisEpisode)
                .append(" lck=").append(after.lockedThisEpisode)
                .append(" dep=").append(after.departureConfirmed)
                .append(" farPend=").append(after.lockConfirmPending)
                .append(" farIn=").append(deadlineLeft(after.farConfirmDeadlineMs, nowMs))
                .append(" farBle=").append(after.farBackstopFromBleLost)
                .append(" cand=").append(after.departureCandidateKind)
                .append(" lockConfirmed=").append(after.confirmedLockPending)
                .append(" drv=").append(after.driveLatch)
                .append(" spAge=").append(age(after.lastSpeedPositiveMs, nowMs))
                .append(" clim=").append(after.climateOn)
                .append(" abt=").append(after.audioBtConnected)
                .append(" abtVeto=").append(after.audioBtOccupancyVeto)
                .append(" eng=").append(after.engineOn())
                .append(" lens=").append(after.lensActive(nowMs))
                .append(" lensAge=").append(age(after.lensStartMs, nowMs))
                .append(" offIn=").append(deadlineLeft(after.offCancelDeadlineMs, nowMs))
                .append(" prm=").append(after.offPromptSent)
                .append(" prmAge=").append(age(after.offPromptMs, nowMs))
                .append(" rem=").append(after.offReminderSent)
                .append(" deleg=").append(after.userDelegated)
                .append(" offReq=").append(after.engineOffRequested)
                .append(" inflt=").append(after.cmdInFlight ? after.cmdInFlightDir : "-")
                .append(" infltSrc=").append(after.cmdInFlight ? after.cmdInFlightOrigin : "-")
                .append(" infltGen=").append(after.cmdInFlight ? after.cmdInFlightGeneration : "-")
                .append(" infltAge=").append(after.cmdInFlight ? age(after.cmdInFlightStartMs, nowMs) : "-")
                .append(" pend=").append(after.pendingIntent)
                .append(" autoLockRetryBlockedUntil=").append(after.autoLockRetryBlockedUntilMs)
                .append(" ctxCancelAck=").append(after.contextCanceledAckDir)
                .append(" acPend=").append(after.autoUnlockAcPending)
                .append(" acAutoPend=").append(after.autoStartClimateOnPending)
                .append(" acFir=").append(after.acFiredThisEpisode)
                .append(" belief=").append(after.lockBelief)
                .append(" cfg=").append(after.unlockRssi).append('/').append(after.lockRssi)
                .append(" autoOff=").append(after.autoOffEnabled)
                .append(" autoStart=").append(after.autoStartEnabled)
                .append(" btReg=").append(after.btRegistered)
                .append(" epoch=").append(after.commandEpoch);
        LogManager.log(TAG, sb.toString());
    }

    /**
     * The event kind, followed by a parenthesised payload for the subclasses listed below; any
     * other event prints its kind alone.
     */
    private static String eventBrief(Event e) {
        StringBuilder sb = new StringBuilder(String.valueOf(e.kind));
        if (e instanceof Event.ProximityChanged) {
            sb.append('(').append(((Event.ProximityChanged) e).proximity).append(')');
        } else if (e instanceof Event.RssiSample) {
            Event.RssiSample s = (Event.RssiSample) e;
            sb.append('(').append(s.filteredRssi).append(s.weakening ? ",weak" : "").append(')');
        } else if (e instanceof Event.BleSignalLost) {
            Event.BleSignalLost lost = (Event.BleSignalLost) e;
            sb.append("(last=").append(lost.lastRssi).append(",grace=").append(lost.confirmedByGrace).append(')');
        } else if (e instanceof Event.BleReacquired) {
            sb.append("(rssi=").append(((Event.BleReacquired) e).rssi).append(')');
        } else if (e instanceof Event.StepDetected) {
            Event.StepDetected s = (Event.StepDetected) e;
            sb.append('(').append(s.stepsInWindow).append(",sinceFar=").append(s.stepsSinceFar).append(')');
        } else if (e instanceof Event.VehicleStatusObserved) {
            Event.VehicleStatusObserved v = (Event.VehicleStatusObserved) e;
            sb.append("(pg=").append(v.powerGear)
                    .append(",sp=").append(v.speed)
                    .append(",door=").append(v.doorOpen)
                    .append(",clim=").append(v.climateOn)
                    .append(')');
        } else if (e instanceof Event.ManualLockObserved) {
            sb.append('(').append(((Event.ManualLockObserved) e).locked ? "LOCK" : "UNLOCK").append(')');
        } else if (e instanceof Event.ManualClimateObserved) {
            sb.append('(').append(((Event.ManualClimateObserved) e).climateOn ? "ON" : "OFF").append(')');
        } else if (e instanceof Event.CommandAcked) {
            Event.CommandAcked a = (Event.CommandAcked) e;
            sb.append('(').append(a.commandKind).append(",gen=").append(a.generation).append(')');
        } else if (e instanceof Event.CommandFailed) {
            Event.CommandFailed f = (Event.CommandFailed) e;
            sb.append('(').append(f.commandKind).append(',').append(f.code).append(",gen=").append(f.generation).append(')');
        } else if (e instanceof Event.NotificationActionTapped) {
            sb.append('(').append(((Event.NotificationActionTapped) e).action).append(')');
        } else if (e instanceof Event.Settings) {
            Event.Settings s = (Event.Settings) e;
            sb.append("(rssi=").append(s.unlockRssi).append('/').append(s.lockRssi)
                    .append(",off=").append(s.autoOffEnabled)
                    .append(",as=").append(s.autoStartEnabled)
                    .append(",bt=").append(s.btRegistered)
                    .append(')');
        }
        return sb.toString();
    }

    /**
     * Kinds returned true here are logged even when nothing changed. Every other kind is logged
     * only when it emits commands or changes a compared field.
     */
    private static boolean shouldTraceEvent(Event e) {
        switch (e.kind) {
            case PROXIMITY_CHANGED:
            case BLE_SIGNAL_LOST:
            case BLE_REACQUIRED:
            case STEP_DETECTED:
            case MOTION_DETECTED:
            case STATIONARY_ENTERED:
            case AUDIO_BT_CONNECTED:
            case AUDIO_BT_DISCONNECTED:
            case VEHICLE_STATUS_OBSERVED:
            case MANUAL_LOCK_OBSERVED:
            case MANUAL_CLIMATE_OBSERVED:
            case COMMAND_ACKED:
            case COMMAND_FAILED:
            case NOTIFICATION_ACTION_TAPPED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds match and timing details only for command acks and failures. The result is classified
     * against the in-flight command in the state before reduction, because the reduction may
     * change those fields.
     */
    private static void appendResultTiming(StringBuilder sb, Event e, State beforeResult, long nowMs) {
        boolean finalResult = e instanceof Event.CommandAcked || e instanceof Event.CommandFailed;
        if (!finalResult) return;
        State.CmdDir resultDir = State.CmdDir.NONE;
        // Failures have no own timestamp and are timed at nowMs; acks use ackMs. For example, an
        // in-flight start of 1000 and an ackMs of 1350 log resultDt=350. If the start is unset,
        // "-" is logged.
        long resultMs = nowMs;
        if (e instanceof Event.CommandAcked) {
            Event.CommandAcked a = (Event.CommandAcked) e;
            resultDir = cmdDirOf(a.commandKind);
            resultMs = a.ackMs;
        } else if (e instanceof Event.CommandFailed) {
            Event.CommandFailed f = (Event.CommandFailed) e;
            resultDir = cmdDirOf(f.commandKind);
        }
        // After the early return only these two event types remain, so the else branch always
        // reads a CommandFailed.
        long resultGeneration = e instanceof Event.CommandAcked
                ? ((Event.CommandAcked) e).generation
                : ((Event.CommandFailed) e).generation;
        CommandResultDisposition.Kind disposition = CommandResultDisposition.resolve(
                beforeResult.cmdInFlight,
                beforeResult.cmdInFlightDir,
                beforeResult.cmdInFlightGeneration,
                resultDir,
                resultGeneration,
                beforeResult.contextCanceledAckDir);
        sb.append("|resultMatch=").append(CommandResultDisposition.isMatch(disposition))
                .append("|resultDisposition=").append(disposition.name())
                .append("|prevInflt=").append(beforeResult.cmdInFlight ? beforeResult.cmdInFlightDir : "-")
                .append("|resultDt=")
                .append(beforeResult.cmdInFlightStartMs > 0L
                        ? Math.max(0L, resultMs - beforeResult.cmdInFlightStartMs) : "-");
    }

    /**
     * Command kinds without a direction mapping become NONE.
     */
    private static State.CmdDir cmdDirOf(Event.CommandKind kind) {
        switch (kind) {
            case LOCK: return State.CmdDir.LOCK;
            case UNLOCK: return State.CmdDir.UNLOCK;
            case CLIMATE_ON: return State.CmdDir.CLIMATE_ON;
            case CLIMATE_OFF: return State.CmdDir.CLIMATE_OFF;
            default: return State.CmdDir.NONE;
        }
    }

    /**
     * A timestamp of 0 or less means unset and prints "-". Otherwise the elapsed time is clamped
     * at 0, so ms=1000 and nowMs=4500 print "3500", while a future timestamp prints "0".
     */
    private static String age(long ms, long nowMs) {
        return ms > 0L ? String.valueOf(Math.max(0L, nowMs - ms)) : "-";
    }

    /**
     * Remaining time until the deadline. Deadline 9000 at now 7000 prints "2000"; at now 9500 it
     * prints "0"; an unset deadline prints "-".
     */
    private static String deadlineLeft(long deadlineMs, long nowMs) {
        return deadlineMs > 0L ? String.valueOf(Math.max(0L, deadlineMs - nowMs)) : "-";
    }

    /**
     * LOCK 명령이 나오지 않은 이탈 관련 이벤트(FAR/STEP)에 대해, 왜 잠그지 않았는지를 짧은
     * DECISION 줄로 남긴다.
     */
    private static void logDepartureDisposition(Event e, State afterState, List<Command> commands, long nowMs) {
        // Any LOCK in the command list suppresses both kinds of explanation.
        if (contains(commands, Command.Kind.LOCK)) return;
        // A proximity event is handled only here and always returns, even when it is not FAR or
        // its conditions fail, so it never reaches the step branch.
        if (e instanceof Event.ProximityChanged) {
            Event.ProximityChanged p = (Event.ProximityChanged) e;
            if (p.proximity == Event.Proximity.FAR && afterState.engineOn()
                    && afterState.unlockedThisEpisode && !afterState.lockedThisEpisode) {
                LogManager.log(TAG, "OBS|DEPARTURE_DECISION|result=WAIT_DEPARTURE_EVIDENCE|"
                        + "reason=ENGINE_ON_FAR_NO_PROOF|regime=" + afterState.regime(nowMs)
                        + "|weakAge=" + age(afterState.rssiWeakeningSinceMs, nowMs)
                        + "|rssi=" + afterState.lastFilteredRssi);
            }
            return;
        }
        // The step explanation is written only when the new state is not near, the engine is on,
        // the episode has an unlock and has not yet locked.
        if (!(e instanceof Event.StepDetected)) return;
        if (afterState.near) return;
        if (!afterState.engineOn()) return;
        if (!afterState.unlockedThisEpisode || afterState.lockedThisEpisode) return;
        Event.StepDetected s = (Event.StepDetected) e;
        // Unlike age(), an unset weakening time is printed as 0 rather than "-".
        long weakenAge = afterState.rssiWeakeningSinceMs > 0L
                ? Math.max(0L, nowMs - afterState.rssiWeakeningSinceMs) : 0L;
        LogManager.log(TAG, "OBS|DEPARTURE_DECISION|result=SUPPRESSED|"
                + "reason=" + suppressionReason(afterState, s.stepsSinceFar, nowMs)
                + "|regime=" + afterState.regime(nowMs)
                + "|steps=" + s.stepsInWindow
                + "|stepsSinceFar=" + s.stepsSinceFar
                + "|weakAge=" + weakenAge
                + "|weak=" + afterState.lastRssiWeakening
                + "|rssi=" + afterState.lastFilteredRssi);
    }

    /**
     * Rebuilt from the new state rather than taken from the reducer. Checks run in a fixed order
     * and the first that applies wins: with auto-lock enabled and stepsSinceFar below
     * LOCK_STEP_COUNT the result is INSUFFICIENT_STEPS even during a cooldown. NO_FAR_PROOF is
     * returned when no check applies.
     */
    private static String suppressionReason(State s, int stepsSinceFar, long nowMs) {
        if (!s.autoLockOnDeparture) return "AUTO_LOCK_DISABLED";
        if (stepsSinceFar < AutoLockStateMachine.LOCK_STEP_COUNT) return "INSUFFICIENT_STEPS";
        if (s.inCooldown(nowMs)) return "COOLDOWN";
        if (s.driveVetoActive(nowMs)) return "DRIVE_VETO";
        if (s.audioBtConnected) return "AUDIO_BT_OCCUPIED";
        if (!s.lastRssiWeakening) return "WEAKENING_NOT_HELD";
        return "NO_FAR_PROOF";
    }

    /**
     * A null list or null elements simply count as no match.
     */
    private static boolean contains(List<Command> commands, Command.Kind kind) {
        if (commands == null) return false;
        for (Command c : commands) {
            if (c != null && c.kind == kind) return true;
        }
        return false;
    }

    /**
     * Short token for one command in the SM line; kinds without a case print their enum name.
     */
    private static String cmdBrief(Command c) {
        switch (c.kind) {
            case LOCK:   return "LOCK(src=" + ((Command.Lock) c).origin + ",gen=" + ((Command.Lock) c).generation + ")";
            case UNLOCK: return "UNLOCK(src=" + ((Command.Unlock) c).origin + ",gen=" + ((Command.Unlock) c).generation + ")";
            case NOTIFY: return "Notify(" + ((Command.Notify) c).notifyKind + ")";
            case SCHEDULE_TIMER: return "Sched(" + ((Command.ScheduleTimer) c).timerKind + ")";
            case CANCEL_TIMER:   return "Cancel(" + ((Command.CancelTimer) c).timerKind + ")";
            case CANCEL_DOOR_COMMAND: return "CancelDoor(src=" + ((Command.CancelDoorCommand) c).origin + ",gen=" + ((Command.CancelDoorCommand) c).generation + ")";
            default: return String.valueOf(c.kind);
        }
    }

    /**
     * Receives every transition and command side effect. All calls come from the dispatch runnable
     * on the scheduler. Exceptions from onTransition are caught, but those from the other methods
     * are not.
     */
    public interface AdapterHost {
        void onTransition(Event event,
                          State before,
                          State after,
                          List<Command> commands,
                          long nowMs);

        void doLock(Command.Lock lock);

        void doUnlock(Command.Unlock unlock);

        void cancelDoorCommand(Command.CancelDoorCommand cancel);

        void doClimateOn();

        void doClimateOff();

        void doNotify(Command.NotifyKind kind);

        /**
         * Receives the locked flag and the ms value carried by a PersistBelief command, unchanged.
         */
        void persistLockBelief(boolean locked, long ms);
    }
}
