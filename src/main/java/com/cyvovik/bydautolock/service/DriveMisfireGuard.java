package com.cyvovik.bydautolock.service;

/** Drive-misfire guard based on a recent foot departure. */
public final class DriveMisfireGuard {
    public static final long FOOT_DEPARTURE_RECENCY_MS = 16_000L;

    private DriveMisfireGuard() {
    }

    /** True iff a latched DRIVE is still plausible given recent foot departure. */
    public static boolean drivePlausible(boolean driveLatched,
                                         boolean footDeparture,
                                         long footDepartureAtElapsedMs,
                                         long nowElapsedMs) {
        if (!driveLatched) return false;
        // A timestamp of 0 means no departure was recorded. For example, a departure at 10000
        // suppresses DRIVE through now 26000 and not at 26001.
        boolean recentDeparture = footDeparture
            && footDepartureAtElapsedMs > 0L
            && footDepartureAtElapsedMs >= nowElapsedMs - FOOT_DEPARTURE_RECENCY_MS;
        return !recentDeparture;
    }
}
