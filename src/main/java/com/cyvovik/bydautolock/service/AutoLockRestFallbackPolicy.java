/*
 * Pure boolean gates for whether a REST fallback may run after a readback came back unknown. Both
 * gates need an active hold, no wish for the on state, no inaccessible-while-driving state and no
 * window open right now.
 */
package com.cyvovik.bydautolock.service;

public final class AutoLockRestFallbackPolicy {
    private AutoLockRestFallbackPolicy() {}

    public static boolean allowsManualLockRestAfterUnknownReadback(boolean holdActive,
                                                                   boolean wantsOn,
                                                                   boolean inaccessibleWhileDriving,
                                                                   boolean anyWindowOpenNow) {
        return holdActive && !wantsOn && !inaccessibleWhileDriving && !anyWindowOpenNow;
    }

    /**
     * Uses the manual gate's four checks plus two trip-wide vetoes: an advanced sign or an
     * overspeed sign seen this trip blocks the rest. For example, all other flags clear but
     * overspeedSignThisTrip true gives false.
     */
    public static boolean allowsRestAfterUnknownReadback(boolean holdActive,
                                                         boolean wantsOn,
                                                         boolean inaccessibleWhileDriving,
                                                         boolean anyWindowOpenNow,
                                                         boolean receivedAdvancedSignThisTrip,
                                                         boolean overspeedSignThisTrip) {
        // Checks the hold first and returns early; the result equals the full conjunction either
        // way.
        if (!holdActive) return false;
        return !wantsOn
                && !inaccessibleWhileDriving
                && !anyWindowOpenNow
                && !receivedAdvancedSignThisTrip
                && !overspeedSignThisTrip;
    }
}
