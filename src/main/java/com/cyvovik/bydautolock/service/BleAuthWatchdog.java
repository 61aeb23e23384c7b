package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.bydapi.GattAuthGeneration;

/**
 * Pure-Java auth watchdog. Collaborators are injected: the scheduler that runs
 * the timeout and the action fired on timeout. {@code arm} schedules a timeout
 * after timeoutMs; {@code disarm} cancels it. When fired, it re-checks the
 * generation: if still current, it invalidates the generation (so a late callback
 * is refused) and fires the timeout action.
 */
public final class BleAuthWatchdog {

    /** The action the watchdog fires on timeout. */
    public interface TimeoutAction {
        void onAuthTimeout();
    }

    private final AuthTimeoutScheduler scheduler;
    private final GattAuthGeneration generation;
    /**
     * The watchdog acts only while this generation captured at construction is still current.
     */
    private final int capturedGeneration;
    private final long timeoutMs;
    private final TimeoutAction action;

    private Runnable pending;
    /**
     * armSeq rises on every arm, so a runnable from an earlier arm that runs despite cancellation
     * is ignored.
     */
    private int armSeq = 0;
    private boolean armed = false;

    public BleAuthWatchdog(AuthTimeoutScheduler scheduler, GattAuthGeneration generation,
                           int capturedGeneration, long timeoutMs, TimeoutAction action) {
        this.scheduler = scheduler;
        this.generation = generation;
        this.capturedGeneration = capturedGeneration;
        this.timeoutMs = timeoutMs;
        this.action = action;
    }

    public void arm() {
        // Cancels any earlier timeout first, so at most one is scheduled at a time.
        disarm();
        final int seq = ++armSeq;
        armed = true;
        // A new Runnable is made per arm, and cancelTimeout receives that same instance.
        final Runnable r = () -> fire(seq);
        pending = r;
        scheduler.scheduleTimeout(timeoutMs, r);
    }

    public void disarm() {
        Runnable r = pending;
        pending = null;
        armed = false;
        if (r != null) scheduler.cancelTimeout(r);
    }

    /**
     * Timeout fire. Only fires if this is the still-armed latest arm; then
     * generation-checks: if still current, invalidate and fire the action.
     */
    private void fire(int seq) {
        if (seq != armSeq || !armed) return; // cancelled or superseded by a re-arm
        // Armed state is cleared before the action runs, so the action may call arm() again.
        armed = false;
        pending = null;
        // If the generation has moved on, the timeout ends here without running the action.
        if (generation.isCurrent(capturedGeneration)) {
            // The generation is invalidated before the action runs, so a callback arriving during
            // the action is already refused.
            generation.invalidate();
            action.onAuthTimeout();
        }
    }

    public boolean isArmed() {
        return armed;
    }
}
