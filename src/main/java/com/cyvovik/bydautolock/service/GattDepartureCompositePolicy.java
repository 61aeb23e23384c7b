package com.cyvovik.bydautolock.service;

/**
 * Pure decision whether a GATT composite departure candidate fires the auto-lock, is held,
 * or is discarded.
 */
public final class GattDepartureCompositePolicy {

    private GattDepartureCompositePolicy() {}

    public enum Decision {
        HOLD,
        FIRE,
        DISCARD
    }

    /**
     * DISCARD unless the candidate exists, is far-confirmed, enabled and the link is up.
     * Otherwise HOLD while suppressed or any admission or freshness condition is unmet;
     * FIRE only when [GattHoldThresholdPolicy] confirms the departure and the state is
     * unchanged.
     */
    public static Decision decide(
            boolean candidate,
            boolean farConfirmed,
            double distanceM,
            int thisWindowRssi,
            long sampleMs,
            long previousSampleMs,
            long nowMs,
            boolean timeProgressing,
            boolean stateUnchanged,
            boolean suppressed,
            boolean linkUp,
            boolean enabled,
            boolean rssiFresh,
            boolean windowOpen,
            boolean consumed,
            boolean episodeActive,
            boolean canceled,
            boolean forceHold
    ) {
        // The DISCARD checks come before HOLD, so a disabled or link-down candidate is dropped
        // even while suppressed.
        if (!candidate || !farConfirmed) return Decision.DISCARD;
        if (!enabled) return Decision.DISCARD;
        if (!linkUp) return Decision.DISCARD;
        if (suppressed) return Decision.HOLD;
        if (!windowOpen || consumed || !episodeActive || canceled) return Decision.HOLD;
        if (forceHold) return Decision.HOLD;
        if (!timeProgressing) return Decision.HOLD;
        if (!rssiFresh) return Decision.HOLD;
        // The current-window RSSI is passed for both RSSI arguments, and the two 0L arguments are
        // fixed.
        GattHoldThresholdPolicy.Decision position = GattHoldThresholdPolicy.decide(
                true,
                distanceM,
                thisWindowRssi,
                thisWindowRssi,
                0L,
                sampleMs,
                previousSampleMs,
                0L,
                nowMs
        );
        // A confirmed departure with a changed state is held, not discarded.
        return position == GattHoldThresholdPolicy.Decision.DEPART_CONFIRMED && stateUnchanged
                ? Decision.FIRE : Decision.HOLD;
    }
}
