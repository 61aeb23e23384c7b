package com.cyvovik.bydautolock.bydapi;

/**
 * Climate target temperature on a seek bar: 17.0 to 27.0 °C in 0.5 °C steps, progress 0 to 20.
 */
public final class AcTempScale {
    private static final double MIN_C = 17.0;
    private static final double STEP_C = 0.5;
    private static final int MAX_PROGRESS = 20;

    private AcTempScale() {}

    /** Nearest step, clamped to the range. */
    public static int celsiusToProgress(double celsius) {
        int p = (int) Math.round((celsius - MIN_C) / STEP_C);
        return Math.max(0, Math.min(MAX_PROGRESS, p));
    }

    public static double progressToCelsius(int progress) {
        return MIN_C + STEP_C * Math.max(0, Math.min(MAX_PROGRESS, progress));
    }

    public static int progressMax() {
        return MAX_PROGRESS;
    }
}
