package com.cyvovik.bydautolock.service;

/**
 * Pure decision logic for the peer-unlock suppression while the BLE link is established.
 *
 * No Android: mirrors {@link GattDisconnectCompletionPolicy} / {@link
 * LinkLossDeparturePolicy} so the invariant is unit-testable.
 */
public final class GattSuppressionPolicy {

    private GattSuppressionPolicy() {}

    /**
     * True when the GATT RSSI is unknown, at or below the -120 dBm floor, or still above the
     * connection-present threshold.
     */
    public static boolean connectionStillMeansNear(Double rssi, int connectionPresentDb) {
        if (rssi == null) {
            return true;
        }
        // With connectionPresentDb -80: -75 is near, -80 is not near, and -120 or below is treated
        // as near.
        return rssi <= -120.0 || rssi > connectionPresentDb;
    }

    /** True when the RSSI no longer means near, i.e. the link-present rule would have shortened the suppression. */
    public static boolean wouldHaveShortened(Double rssi, int connectionPresentDb) {
        return !connectionStillMeansNear(rssi, connectionPresentDb);
    }

    /**
     * Returns the cap (ms) the peer-unlock suppression is held to for the current connection. Always
     * equal to {@code capMs}.
     */
    public static long effectiveCapMs(
            Double rssi,
            int connectionPresentDb,
            long capMs,
            long departingCapMs) {
        return capMs;
    }
}
