package com.cyvovik.bydautolock.service;

/** Gate for the command that follows an engine-off retraction request. */
public final class EngineOffRetractionPolicy {
    public static final long RETRACT_WINDOW_MS = 15_000L;

    private EngineOffRetractionPolicy() {
    }

    /**
     * Return whether the retraction may still be sent: the driver door state must
     * be 3, readiness must fall within the retract window after the request, and
     * no known door boundary may predate the request.
     */
    public static boolean shouldRetract(int driverDoorState,
                                        long requestedAtElapsedMs,
                                        long readinessAtElapsedMs,
                                        long retractWindowMs,
                                        long lastDoorBoundaryAtElapsedMs) {
        // Zero means no retraction was requested.
        if (requestedAtElapsedMs == 0L) return false;
        if (driverDoorState != 3) return false;
        if (readinessAtElapsedMs < requestedAtElapsedMs) return false;
        // A negative boundary means none is known, so this check is skipped.
        if (lastDoorBoundaryAtElapsedMs >= 0L
            && lastDoorBoundaryAtElapsedMs < requestedAtElapsedMs) {
            return false;
        }
        // The window is inclusive and uses the argument, not RETRACT_WINDOW_MS: a request at 5000
        // with readiness at 20000 and a 15000 window still retracts, but 20001 does not.
        return readinessAtElapsedMs - requestedAtElapsedMs <= retractWindowMs;
    }
}
