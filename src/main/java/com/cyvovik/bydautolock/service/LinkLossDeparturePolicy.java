package com.cyvovik.bydautolock.service;

/**
 * Pure decision for trusting a BLE link-loss as a departure signal.
 *
 * No Android: mirrors {@link GattDisconnectCompletionPolicy} so the invariant is
 * unit-testable.
 */
public final class LinkLossDeparturePolicy {

    /** Marker embedded in the link-loss text when an established link was lost. */
    public static final String ESTABLISHED_MARKER = "ESTABLISHED_LINK_LOST";

    private LinkLossDeparturePolicy() {}

    /** True iff {@code reason} is an established-link, link-loss timeout verdict. */
    public static boolean isEstablishedLinkTimeout(String reason) {
        // Both substrings may appear anywhere in the text. A null reason never matches.
        return reason != null
                && reason.contains(ESTABLISHED_MARKER)
                && reason.contains("REASON_TIMEOUT");
    }

    /**
     * True iff a link-loss should count as a real departure: the link was established and the
     * last RSSI is known, above the -120 dBm floor, and at or below {@code farRssi}. With no
     * RSSI there is no proximity evidence, so it does not count as departure.
     */
    public static boolean departureProven(boolean established, Double rssi, int farRssi) {
        if (!established) return false;
        if (rssi == null) return false;
        // -120 or below is treated as no reading. With farRssi -90, -95 proves departure, while
        // -89 and -120 do not.
        if (rssi <= -120.0) return false;
        return rssi <= farRssi;
    }
}
