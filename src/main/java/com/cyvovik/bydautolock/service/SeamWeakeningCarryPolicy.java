package com.cyvovik.bydautolock.service;

public final class SeamWeakeningCarryPolicy {

    private SeamWeakeningCarryPolicy() {}

    /**
     * Whether weakening evidence carries into this interval: only from an
     * active interval with an observed weakening start.
     */
    public static boolean carriesWeakening(boolean intervalActive, long weakTrendStartMs) {
        // A weakening start of zero or below never carries, even from an active interval.
        return intervalActive && weakTrendStartMs > 0;
    }
}
