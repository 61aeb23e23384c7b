/*
 * Holds the callbacks of a command while BLE readiness is unsettled, then runs it by BLE, by the
 * REST path, or through a terminal-failure sink. submit asks BleReadinessQueue what to do and, on
 * ENQUEUE, stores the callbacks and arms a timeout through the dispatcher. onTransition and
 * onTimeout feed readiness changes and timeouts back into the queue. Each firing decision goes to
 * fireReadiness, which runs at most one stored callback, and only for an active generation.
 * onTransition reposts itself to the main thread, while submit and onTimeout run on their caller's
 * thread.
 */
package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.bydapi.WatchBleKeyFlowManager;

public final class ReadinessCoordinator {

    /**
     * Lets fireReadiness drop stored callbacks whose generation is no longer current. context
     * names the firing path that asked.
     */
    public interface ActivityGuard {

        boolean isActive(long generation, String context);
    }

    /**
     * Logging hooks for queue decisions. The default methods let an implementation ignore extend,
     * cap-fail and terminal events.
     */
    public interface ReadinessLogger {

        default void timeoutExtend(long generation) {
        }

        void timeoutFallback(long generation);

        default void timeoutCapFail(long generation) {
        }

        void deadTransition(WatchBleKeyFlowManager.FlowState readiness, long generation);

        default void deadTerminal(WatchBleKeyFlowManager.FlowState readiness, long generation) {
        }

        void noAction(boolean ble, long generation);
    }

    private final ReadinessMainDispatcher dispatcher;
    private final BleReadinessQueue queue;
    private final ActivityGuard guard;
    private final long timeoutMs;
    private final int maxExtends;
    private final ReadinessLogger logger;
    /**
     * Stored once because each evaluation of a method reference may yield a new object.
     * scheduleTimeout and cancelTimeout therefore see one Runnable instance.
     */
    private final Runnable timeoutRunnable;

    /**
     * These belong to the latest enqueued command. A new ENQUEUE overwrites them, and
     * fireReadiness and clear null them.
     */
    private Runnable pendingFireBle;
    private Runnable pendingFireRest;
    private Runnable pendingTerminalFail;

    public ReadinessCoordinator(
            ReadinessMainDispatcher dispatcher,
            BleReadinessQueue queue,
            ActivityGuard guard,
            long timeoutMs,
            int maxExtends,
            ReadinessLogger logger) {
        this.dispatcher = dispatcher;
        this.queue = queue;
        this.guard = guard;
        this.timeoutMs = timeoutMs;
        this.maxExtends = maxExtends;
        this.logger = logger;
        this.timeoutRunnable = this::onTimeout;
    }

    /**
     * Posts the body and returns true when the queue's rule calls for it, given the current thread
     * and ingress flag. False tells the caller to run the body itself.
     */
    public boolean marshalIfNeeded(boolean ingress, Runnable mainThreadBody) {
        if (BleReadinessQueue.shouldMarshalToMain(dispatcher.isOnMain(), ingress)) {
            dispatcher.postToMain(mainThreadBody);
            return true;
        }
        return false;
    }

    public void submit(
            BleReadinessQueue.Transport command,
            boolean bleReady,
            boolean isClose,
            long generation,
            Runnable fireAsBle,
            Runnable fireAsRest,
            Runnable onEnqueued) {
        // Short form: REST is always allowed and there is no terminal sink.
        submit(command, bleReady, isClose, generation, true, fireAsBle, fireAsRest, null, onEnqueued);
    }

    public void submit(
            BleReadinessQueue.Transport command,
            boolean bleReady,
            boolean isClose,
            long generation,
            boolean restEligible,
            Runnable fireAsBle,
            Runnable fireAsRest,
            Runnable onTerminalFail,
            Runnable onEnqueued) {
        // A command that may not fall back to REST needs a terminal sink, because the queue can
        // end it with TERMINAL_FAIL. The check throws before the queue sees the command.
        if (!restEligible && onTerminalFail == null) {
            throw new IllegalArgumentException(
                    "QR-only(restEligible=false) door command requires a non-null terminal-fail sink "
                            + "(TERMINAL reachable via readiness cap) but got null; generation=" + generation);
        }
        // Any result other than SEND_NOW or ENQUEUE runs the REST callback at once, and nothing is
        // stored.
        switch (queue.onCommand(command, bleReady, isClose, generation, restEligible)) {
            case SEND_NOW:
                fireAsBle.run();
                return;
            case ENQUEUE:
                pendingFireBle = fireAsBle;
                pendingFireRest = fireAsRest;
                pendingTerminalFail = onTerminalFail;
                // Cancelling first means a re-enqueue does not leave an earlier timeout running
                // alongside the new one.
                dispatcher.cancelTimeout(timeoutRunnable);
                dispatcher.scheduleTimeout(timeoutMs, timeoutRunnable);
                if (onEnqueued != null) {
                    onEnqueued.run();
                }
                return;
            default:
                fireAsRest.run();
        }
    }

    public void onTransition(WatchBleKeyFlowManager.FlowState state) {
        // The queue sees transitions only on the main thread. Off-main calls repost with the same
        // state and return.
        if (!dispatcher.isOnMain()) {
            dispatcher.postToMain(() -> onTransition(state));
            return;
        }
        // fold reduces the flow state for the queue. Any signal other than the three below leaves
        // the stored callbacks and timeout in place.
        BleReadinessQueue.Decision decision = queue.onTransition(BleReadinessQueue.fold(state));
        switch (decision.signal) {
            case FIRE_BLE:
                dispatcher.cancelTimeout(timeoutRunnable);
                fireReadiness(decision.generation, FireKind.BLE);
                return;
            case REST_FALLBACK:
                dispatcher.cancelTimeout(timeoutRunnable);
                logger.deadTransition(state, decision.generation);
                fireReadiness(decision.generation, FireKind.REST);
                return;
            case TERMINAL_FAIL:
                dispatcher.cancelTimeout(timeoutRunnable);
                logger.deadTerminal(state, decision.generation);
                fireReadiness(decision.generation, FireKind.TERMINAL);
                return;
            default:
        }
    }

    public void onTimeout() {
        // The queue is given maxExtends to choose between extending the wait and ending it.
        BleReadinessQueue.Decision decision = queue.onTimeout(maxExtends);
        switch (decision.signal) {
            case EXTEND_WAIT:
                // No cancel is needed here: the timeout that just ran is the one being scheduled
                // again.
                dispatcher.scheduleTimeout(timeoutMs, timeoutRunnable);
                logger.timeoutExtend(decision.generation);
                return;
            case REST_FALLBACK:
                logger.timeoutFallback(decision.generation);
                fireReadiness(decision.generation, FireKind.REST);
                return;
            case TERMINAL_FAIL:
                logger.timeoutCapFail(decision.generation);
                fireReadiness(decision.generation, FireKind.TERMINAL);
                return;
            default:
        }
    }

    private void fireReadiness(long generation, FireKind kind) {
        // Callbacks are taken and cleared before the guard check, so a stale generation discards
        // them instead of leaving them for a later firing.
        Runnable ble = pendingFireBle;
        Runnable rest = pendingFireRest;
        Runnable terminal = pendingTerminalFail;
        pendingFireBle = null;
        pendingFireRest = null;
        pendingTerminalFail = null;
        String context = kind == FireKind.BLE
                ? "ble-readiness-flush"
                : (kind == FireKind.REST ? "ble-readiness-timeout" : "ble-readiness-cap");
        if (!guard.isActive(generation, context)) {
            return;
        }
        boolean action = false;
        switch (kind) {
            case BLE:
                if (ble != null) {
                    ble.run();
                    action = true;
                }
                break;
            case REST:
                if (rest != null) {
                    rest.run();
                    action = true;
                }
                break;
            case TERMINAL:
                if (terminal != null) {
                    terminal.run();
                    action = true;
                }
                break;
        }
        // A firing with no stored callback, for example after clear, is only logged. noAction
        // receives true only for the BLE path.
        if (!action) {
            logger.noAction(kind == FireKind.BLE, generation);
        }
    }

    /**
     * Does not cancel a scheduled timeout, so onTimeout can still run afterwards and then sees the
     * cleared queue.
     */
    public void clear() {
        queue.clear();
        pendingFireBle = null;
        pendingFireRest = null;
        pendingTerminalFail = null;
    }

    boolean hasPending() {
        return queue.hasPending();
    }

    private enum FireKind {
        BLE,
        REST,
        TERMINAL
    }
}
