package com.cyvovik.bydautolock.service;

final class SignalLossGraceDeadlinePolicy {

    private SignalLossGraceDeadlinePolicy() {}

    /** Keeps the earlier of an existing deadline and the newly computed one. */
    static long choose(long existingDeadlineMs, long candidateDeadlineMs, long beaconToleranceMs) {
        long nextDeadline = candidateDeadlineMs + Math.max(0L, beaconToleranceMs);
        // A deadline of zero or less means none is set. Otherwise the earlier one wins: existing
        // 5000 against candidate 7000 plus tolerance 1000 keeps 5000.
        if (existingDeadlineMs > 0L) return Math.min(existingDeadlineMs, nextDeadline);
        return nextDeadline;
    }

    static long remainingMs(long existingDeadlineMs, long nowMs) {
        // A deadline already passed gives 0, never a negative value.
        return Math.max(0L, existingDeadlineMs - nowMs);
    }
}
