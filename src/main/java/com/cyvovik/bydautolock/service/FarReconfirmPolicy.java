package com.cyvovik.bydautolock.service;

/**
 * Pure gate for re-delivering a pending far-confirm dispatch.
 */
public final class FarReconfirmPolicy {

    private FarReconfirmPolicy() {}

    /**
     * @param farPending a far-confirm payload is still waiting to be delivered
     * @param dispatchedThisEpisode the far-confirm signal was already dispatched this episode
     * @param commandInFlight a door command is in flight
     * @param denySuppressed a deny suppression window is active
     * @return true when the pending dispatch may be delivered now
     */
    public static boolean shouldRedispatch(
            boolean farPending,
            boolean dispatchedThisEpisode,
            boolean commandInFlight,
            boolean denySuppressed) {
        // All four must hold. A dispatch already made this episode, a command in flight, or an
        // active deny suppression each blocks redelivery.
        return farPending && !dispatchedThisEpisode && !commandInFlight && !denySuppressed;
    }
}
