/*
 * Posts each completed command terminal to the main thread, where the gate is read and the
 * graceful-disconnect policy decides whether to disconnect. State is read when the posted action
 * runs, not when schedule is called.
 */
package com.cyvovik.bydautolock.service;

/**
 * Coalesces a completed command terminal to one main-thread disconnect opportunity.
 */
public final class GracefulDisconnectScheduler {

    public interface MainPoster {
        void post(Runnable action);
    }

    public interface TerminalGate {
        boolean shuttingDown();
        boolean sameSession();
        boolean hasPending();
        boolean gattConnected();

        boolean holdActive();

        void logDecision(boolean hasPending, boolean isConnected, boolean shouldDisconnect);

        void disconnect();
    }

    private final MainPoster poster;

    public GracefulDisconnectScheduler(MainPoster poster) {
        this.poster = poster;
    }

    public void schedule(GracefulDisconnectPolicy.Terminal terminal, TerminalGate gate) {
        poster.post(() -> {
            // Shutdown or a different session ends the action without logging a decision.
            if (gate.shuttingDown() || !gate.sameSession()) {
                return;
            }
            boolean hasPending = gate.hasPending();
            boolean isConnected = gate.gattConnected();
            boolean shouldDisconnect = GracefulDisconnectPolicy.shouldGracefullyDisconnect(
                    hasPending, isConnected, terminal, gate.holdActive());
            // Every decision that reaches this point is logged, and the log comes before any
            // disconnect.
            gate.logDecision(hasPending, isConnected, shouldDisconnect);
            if (shouldDisconnect) {
                gate.disconnect();
            }
        });
    }
}
