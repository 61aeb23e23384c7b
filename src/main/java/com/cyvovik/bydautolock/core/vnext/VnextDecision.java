/*
 * Pairs an ALLOW, HOLD or REJECT disposition with a reason string, and the private constructor
 * means instances come only from the three factories.
 */
package com.cyvovik.bydautolock.core.vnext;

/** Disposition and reason of a command decision. */
public final class VnextDecision {
    public enum Disposition { ALLOW, HOLD, REJECT }

    public final Disposition disposition;
    public final String reason;

    private VnextDecision(Disposition disposition, String reason) {
        // The reason is stored as given, with no null check.
        this.disposition = disposition;
        this.reason = reason;
    }

    public static VnextDecision allow(String reason) {
        return new VnextDecision(Disposition.ALLOW, reason);
    }

    public static VnextDecision hold(String reason) {
        return new VnextDecision(Disposition.HOLD, reason);
    }

    public static VnextDecision reject(String reason) {
        return new VnextDecision(Disposition.REJECT, reason);
    }
}
