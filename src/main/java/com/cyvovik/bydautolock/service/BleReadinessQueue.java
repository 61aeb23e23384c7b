package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.bydapi.WatchBleKeyFlowManager;

/**
 * Pure-Java state machine for the command-before-ready window. A command that
 * arrives while the key-flow session is warming up is parked instead of being
 * dropped. A command arriving on a DEAD transport is sent straight to REST. A
 * parked command is either fired over BLE once the session turns READY, or
 * REST-fallback'd / failed on DEAD or timeout.
 *
 * It never issues a REST/BLE call itself - it returns a {@link Signal} and the
 * caller performs the send. No I/O, no Android calls.
 */
public final class BleReadinessQueue {

    /** Collapsed transport for the command-before-ready decision. */
    public enum Transport {
        READY,    // key-flow READY; the only BLE-send transport
        WARMING,  // any other non-terminal key-flow state - queue
        DEAD      // key-flow ERROR / IDLE / DONE - go to REST
    }

    public enum Arrival {
        SEND_NOW,   // transport READY + session open: the call site sends over BLE
        ENQUEUE,    // transport WARMING + session open + queueing allowed: parked, awaiting transition/timeout
        REST_NOW    // no session / transport DEAD / queueing not allowed: the call site posts REST
    }

    public enum Signal {
        FIRE_BLE,        // session reached READY: send the parked command over BLE
        REST_FALLBACK,   // session died or timed out: send the parked command via REST
        WAIT,            // transition was not terminal: keep waiting
        EXTEND_WAIT,     // timeout reached for a rest-ineligible command with extension budget left: re-arm the deadline, keep waiting
        TERMINAL_FAIL,   // rest-ineligible command on DEAD or with no extension budget left: give up
        IGNORE           // late/spurious call with no command parked
    }

    /** Result of a transition/timeout call; {@link #generation} is set only when a command is acted on. */
    public static final class Decision {
        public final Signal signal;
        public final long generation;
        Decision(Signal signal, long generation) {
            this.signal = signal;
            this.generation = generation;
        }
    }

    /**
     * An empty slot always has pending false and generation 0. clear() restores both.
     */
    private boolean pending = false;
    private long pendingGeneration = 0;
    // Whether the parked command may fall back to REST on DEAD / timeout.
    private boolean pendingRestEligible = true;
    // Number of deadline extensions already granted to the currently-parked
    // command. Reset on every new park; consulted only by onTimeout(maxExtensions)
    // when the parked command is rest-ineligible. Bounds the wait so a never-READY
    // session cannot wedge forever.
    private int extensionCount = 0;

    /** True if a command is currently parked awaiting READY/timeout. */
    public boolean hasPending() {
        return pending;
    }

    /** Generation of the parked command; meaningful only when {@link #hasPending()}. */
    public long pendingGeneration() {
        return pendingGeneration;
    }

    /**
     * Collapse a {@link WatchBleKeyFlowManager.FlowState} to a queue transport.
     * READY is the only BLE-send path; ERROR/IDLE/DONE are dead; everything else
     * is warming.
     */
    public static Transport fold(WatchBleKeyFlowManager.FlowState state) {
        // A null state matches none of these checks and folds to WARMING.
        if (state == WatchBleKeyFlowManager.FlowState.READY) return Transport.READY;
        if (state == WatchBleKeyFlowManager.FlowState.ERROR
                || state == WatchBleKeyFlowManager.FlowState.IDLE
                || state == WatchBleKeyFlowManager.FlowState.DONE) return Transport.DEAD;
        return Transport.WARMING;
    }

    /**
     * Decide the action for a command that just arrived, WITHOUT touching state.
     * {@code queueAllowed} decides whether a WARMING transport parks the command
     * or falls straight to REST.
     */
    public static Arrival classify(Transport transport, boolean flowStarted, boolean queueAllowed) {
        if (!flowStarted) return Arrival.REST_NOW;       // no BLE session -> rest, never a dead queue
        if (transport == Transport.READY) return Arrival.SEND_NOW;
        if (transport == Transport.WARMING && queueAllowed) return Arrival.ENQUEUE;
        return Arrival.REST_NOW;                          // DEAD, or WARMING without queueing
    }

    /**
     * Classify and, if {@link Arrival#ENQUEUE}, park the command. A newer command
     * overwrites an older parked one (only the freshest intent replays on READY).
     * Defaults {@code restEligible=true}.
     */
    public Arrival onCommand(Transport transport, boolean flowStarted, boolean queueAllowed,
                             long generation) {
        // This overload parks the command as rest-eligible.
        return onCommand(transport, flowStarted, queueAllowed, generation, true);
    }

    public Arrival onCommand(Transport transport, boolean flowStarted, boolean queueAllowed,
                             long generation, boolean restEligible) {
        Arrival a = classify(transport, flowStarted, queueAllowed);
        // A newer ENQUEUE replaces the parked command, and the older one is dropped without any
        // signal. A non-ENQUEUE arrival leaves a parked command untouched.
        if (a == Arrival.ENQUEUE) {
            pending = true;
            pendingGeneration = generation;
            pendingRestEligible = restEligible;
            // Each newly-parked command starts with a fresh extension budget.
            extensionCount = 0;
        }
        return a;
    }

    /**
     * React to a key-flow transition. On READY -> {@link Signal#FIRE_BLE}; on a
     * DEAD transition -> {@link Signal#REST_FALLBACK} if rest-eligible, else
     * {@link Signal#TERMINAL_FAIL}; on a WARMING transition -> {@link Signal#WAIT}.
     * Clears the slot on any terminal outcome. {@link Signal#IGNORE} when nothing
     * is parked.
     */
    public Decision onTransition(Transport transport) {
        // An IGNORE decision carries generation 0.
        if (!pending) return new Decision(Signal.IGNORE, 0);
        if (transport == Transport.READY) {
            long g = pendingGeneration;
            clear();
            return new Decision(Signal.FIRE_BLE, g);
        }
        if (transport == Transport.DEAD) {
            long g = pendingGeneration;
            boolean rest = pendingRestEligible;
            clear();
            return new Decision(rest ? Signal.REST_FALLBACK : Signal.TERMINAL_FAIL, g);
        }
        // WAIT keeps the slot, its eligibility and its extension count unchanged.
        return new Decision(Signal.WAIT, 0);
    }

    /**
     * Grace-window timeout with no extension budget. Equivalent to
     * {@link #onTimeout(int) onTimeout(0)}: a rest-eligible command rests,
     * a rest-ineligible command terminally fails.
     */
    public Decision onTimeout() {
        return onTimeout(0);
    }

    /**
     * Grace-window timeout. If the parked command is rest-eligible it falls
     * back to REST. If it is rest-ineligible but {@code extensionCount}
     * is below {@code maxExtensions}, it returns {@link Signal#EXTEND_WAIT} (the
     * caller re-arms the deadline and keeps the command parked, waiting for READY)
     * and increments the count; once the budget is exhausted it terminally fails
     * and clears. Returns {@link Signal#IGNORE} when nothing is parked.
     */
    public Decision onTimeout(int maxExtensions) {
        if (!pending) return new Decision(Signal.IGNORE, 0);
        if (pendingRestEligible) {
            long g = pendingGeneration;
            clear();
            return new Decision(Signal.REST_FALLBACK, g);
        }
        // A maxExtensions of 0 or below sends a rest-ineligible command straight to TERMINAL_FAIL.
        if (extensionCount < maxExtensions) {
            extensionCount++;
            // EXTEND_WAIT keeps the command parked; the caller must re-arm its deadline.
            return new Decision(Signal.EXTEND_WAIT, pendingGeneration);
        }
        long g = pendingGeneration;
        clear();
        return new Decision(Signal.TERMINAL_FAIL, g);
    }

    /** Drop any parked command without firing or falling back. */
    public void clear() {
        pending = false;
        pendingGeneration = 0;
        // Reset the eligibility default so a fresh park never inherits a stale value.
        pendingRestEligible = true;
        extensionCount = 0;
    }

    /**
     * Number of deadline extensions to grant for a given base grace {@code intervalMs}
     * under a total wall-clock {@code capMs}: the extensions that fit in
     * {@code capMs - intervalMs}. Composes with {@link #onTimeout(int)} so a
     * rest-ineligible command's total wait stays within the cap.
     * A non-positive interval, or a cap not exceeding the interval, grants zero extensions.
     */
    public static int maxExtensionsForCap(long intervalMs, long capMs) {
        if (intervalMs <= 0 || capMs <= intervalMs) return 0;
        // Example: an interval of 2000 and a cap of 7000 give 5000 / 2000 = 2 extensions, a total
        // wait of 3 * 2000 = 6000, which is at most 7000.
        return (int) ((capMs - intervalMs) / intervalMs);
    }

    /**
     * Whether an arrival must be marshaled onto the main thread before it can run
     * {@link #onCommand} / {@link #onTimeout}. Returns false when already on main
     * (run inline) or when no main handler is available. Pure: the caller supplies
     * both facts.
     */
    public static boolean shouldMarshalToMain(boolean onMainThread, boolean hasMainHandler) {
        // With no main handler, the work runs inline on the calling thread.
        return !onMainThread && hasMainHandler;
    }
}
