/*
 * Derives departure RSSI cut-offs in dBm from a lock RSSI. veryWeak lies at least 8 dB below the
 * lock RSSI and never above -90, and the other two thresholds are built from veryWeak.
 */
package com.cyvovik.bydautolock.core.vnext;

/** Shared RSSI thresholds derived from the lock RSSI. */
public final class VnextThresholds {
    public static final double VERY_WEAK_FLOOR_DBM = -90.0;

    public static final double VERY_WEAK_DEEP_CAP_DBM = -92.0;

    public static final double COLLAPSE_EXTRA_MARGIN_DB = 4.0;

    public static final double VERY_WEAK_MARGIN_DB = 8.0;

    private VnextThresholds() {
    }

    public static double veryWeak(double lockRssiDbm) {
        return Math.min(VERY_WEAK_FLOOR_DBM, lockRssiDbm - VERY_WEAK_MARGIN_DB);
    }

    /**
     * With a lock of -88, veryWeak is -96, raised to -92. With a lock of -95, the result is capped
     * at -95. With a lock of -75, it is -90.
     */
    public static double veryWeakForEngineOff(double lockRssiDbm) {
        return Math.min(lockRssiDbm, Math.max(VERY_WEAK_DEEP_CAP_DBM,
                veryWeak(lockRssiDbm)));
    }

    /**
     * This is 4 dB below veryWeak. For example, a lock of -88 gives -100.
     */
    public static double collapseDeparture(double lockRssiDbm) {
        return veryWeak(lockRssiDbm) - COLLAPSE_EXTRA_MARGIN_DB;
    }
}
