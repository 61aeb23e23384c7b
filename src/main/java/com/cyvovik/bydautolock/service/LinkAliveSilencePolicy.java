package com.cyvovik.bydautolock.service;

/**
 * Pure decision for holding a link-loss drop while the link-alive path is enabled and its last
 * evidence is still within the required silence window.
 */
public final class LinkAliveSilencePolicy {

    private LinkAliveSilencePolicy() {}

    /**
     * True to hold the drop.
     *
     * @param enabled       link-alive path configured and active for this session
     * @param reconnecting  reconnect is pending — no hold
     * @param sinceMs       ms since the freshest link-alive evidence
     * @param thresholdMs   current required silence window
     */
    public static boolean suppress(boolean enabled, boolean reconnecting, int sinceMs, int thresholdMs) {
        // Holds only while enabled and not reconnecting.
        if (!enabled) return false;
        if (reconnecting) return false;
        // With a threshold of 5_000, a since of 4_999 holds and 5_000 lets the drop through.
        return sinceMs < thresholdMs;
    }
}
