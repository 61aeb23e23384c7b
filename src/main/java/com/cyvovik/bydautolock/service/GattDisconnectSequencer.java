/*
 * Tracks one pending GATT disconnect at a time. It arms a fallback timer when the disconnect
 * begins and closes at most once, either when completion is reported or when the timer fires. Both
 * paths meet in attemptClose, which compares the captured session generation with the current one
 * and asks the completion policy whether to close. A stale generation drops the pending disconnect
 * without closing. cancel disarms the timer without closing.
 */
package com.cyvovik.bydautolock.service;

import java.util.function.IntSupplier;

/**
 * Owns at most one pending GATT disconnect and closes once from callback or bounded fallback.
 */
public final class GattDisconnectSequencer {

    public interface CloseAction {
        void performClose(String diagnosticContext);
    }

    private final AuthTimeoutScheduler scheduler;
    private final long fallbackMs;
    private final IntSupplier currentGeneration;
    private final CloseAction closeAction;

    /**
     * active marks a pending disconnect; closed turns a second close attempt for the same begin
     * into a no-op.
     */
    private boolean active = false;
    private boolean closed = false;
    private int capturedGeneration;
    private String reason;
    private Runnable pendingFallback;

    public GattDisconnectSequencer(
            AuthTimeoutScheduler scheduler,
            long fallbackMs,
            IntSupplier currentGeneration,
            CloseAction closeAction) {
        this.scheduler = scheduler;
        this.fallbackMs = fallbackMs;
        this.currentGeneration = currentGeneration;
        this.closeAction = closeAction;
    }

    public void begin(int fromGeneration, String diagnosticContext) {
        // A begin while one is pending is ignored, so the first caller's generation and reason
        // stand.
        if (active) {
            return;
        }
        active = true;
        closed = false;
        capturedGeneration = fromGeneration;
        reason = diagnosticContext;
        // The same Runnable instance is kept so disarmTimer can cancel exactly the fallback that
        // was scheduled.
        pendingFallback = this::onFallback;
        scheduler.scheduleTimeout(fallbackMs, pendingFallback);
    }

    public void onCompletion() {
        attemptClose(true, 0, reason);
    }

    private void onFallback() {
        // Passes fallbackMs as the elapsed time, so for a fresh session the policy always closes
        // here.
        attemptClose(
                false,
                fallbackMs,
                reason + " (fallback: completion " + fallbackMs + "ms 무응답)");
    }

    private void attemptClose(boolean completion, long elapsedMs, String diagnosticContext) {
        if (!active || closed) {
            return;
        }
        boolean fresh = GattSessionManager.shouldProcessCallback(
                capturedGeneration,
                currentGeneration.getAsInt());
        if (GattDisconnectCompletionPolicy.shouldClose(
                completion, elapsedMs, fallbackMs, fresh)) {
            closed = true;
            active = false;
            disarmTimer();
            closeAction.performClose(diagnosticContext);
        } else if (!fresh) {
            disarmTimer();
            active = false;
        }
    }

    public void cancel() {
        disarmTimer();
        active = false;
    }

    private void disarmTimer() {
        Runnable r = pendingFallback;
        pendingFallback = null;
        if (r != null) {
            scheduler.cancelTimeout(r);
        }
    }

    public boolean isActive() {
        return active;
    }
}
