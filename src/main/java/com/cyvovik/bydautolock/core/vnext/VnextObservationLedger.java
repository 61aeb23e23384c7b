/*
 * Holds an immutable snapshot of proximity, RSSI, step, Bluetooth and GATT observations, and turns
 * it into a VnextEvidencePacket. Nearly every event method builds a new ledger from the current
 * one, so callers must keep the returned instance. Approach steps are timestamps pruned to a 30 s
 * window. Departure steps are a counter that lives only while each step lands within 6 s of the
 * previous one. Far-to-near edges start a new episodeId, while BLE reacquisition and audio
 * connection start a new sourceEpoch and wipe step history.
 */
package com.cyvovik.bydautolock.core.vnext;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Sentinels mark fields that have no observation yet: -1 for most timestamps, 0 for nearSinceMs,
 * farSinceMs and lastDepartureStepMs, and Integer.MIN_VALUE for filteredRssi.
 */
public final class VnextObservationLedger {
    /**
     * Maximum age for near, far, RSSI and approach-confirmation evidence in toEvidence, and for
     * the near start in step.
     */
    public static final long EVIDENCE_FRESH_MS = 15_000L;
    /**
     * Approach step timestamps older than this are dropped by copyAndPrune on every transition.
     */
    public static final long APPROACH_STEP_WINDOW_MS = 30_000L;
    /**
     * Largest gap between departure steps that still extends the count; a longer gap also makes
     * activeDepartureSteps report 0.
     */
    public static final long DEPARTURE_STEP_WINDOW_MS = 6_000L;
    /**
     * Minimum number of in-window approach steps that counts as approach evidence on its own.
     */
    public static final int APPROACH_MIN_STEPS = 2;

    public final boolean near;
    public final long nearSinceMs;
    /**
     * Refreshed by every proximity call, even a repeated state, and read by toEvidence for
     * nearFresh.
     */
    public final long proximityObservedAtMs;
    public final int filteredRssi;
    public final long rssiObservedAtMs;
    public final boolean weakening;
    public final long weakeningObservedAtMs;
    public final boolean farConfirmed;
    public final long farSinceMs;
    /**
     * Counts consecutive departure steps and is clamped to at least 0 by the constructor.
     */
    public final int stepsSinceFar;
    private final long lastDepartureStepMs;
    public final boolean bleLostConfirmed;
    public final boolean bleReacquired;
    public final boolean audioBtConnected;
    public final boolean audioBtKnown;
    public final long audioBtObservedAtMs;
    public final boolean gattAuthenticated;
    public final long sourceEpoch;
    public final long episodeId;
    private final long approachConfirmedAtMs;
    /**
     * Approach step times in the order they were added; pruning from the front assumes they never
     * decrease.
     */
    private final Deque<Long> recentSteps;

    private VnextObservationLedger(boolean near, long nearSinceMs, long proximityObservedAtMs, int filteredRssi,
                                   long rssiObservedAtMs, boolean weakening, long weakeningObservedAtMs,
                                   boolean farConfirmed, long farSinceMs, int stepsSinceFar, long lastDepartureStepMs,
                                   boolean bleLostConfirmed, boolean bleReacquired, boolean audioBtConnected,
                                   boolean audioBtKnown, long audioBtObservedAtMs, boolean gattAuthenticated,
                                   long sourceEpoch, long episodeId, long approachConfirmedAtMs,
                                   Deque<Long> recentSteps) {
        this.near = near;
        this.nearSinceMs = nearSinceMs;
        this.proximityObservedAtMs = proximityObservedAtMs;
        this.filteredRssi = filteredRssi;
        this.rssiObservedAtMs = rssiObservedAtMs;
        this.weakening = weakening;
        this.weakeningObservedAtMs = weakeningObservedAtMs;
        this.farConfirmed = farConfirmed;
        this.farSinceMs = farSinceMs;
        this.stepsSinceFar = Math.max(0, stepsSinceFar);
        this.lastDepartureStepMs = lastDepartureStepMs;
        this.bleLostConfirmed = bleLostConfirmed;
        this.bleReacquired = bleReacquired;
        this.audioBtConnected = audioBtConnected;
        this.audioBtKnown = audioBtKnown;
        this.audioBtObservedAtMs = audioBtObservedAtMs;
        this.gattAuthenticated = gattAuthenticated;
        this.sourceEpoch = sourceEpoch;
        this.episodeId = episodeId;
        this.approachConfirmedAtMs = approachConfirmedAtMs;
        // Copies the deque so no two ledgers share or mutate the same step history.
        this.recentSteps = new ArrayDeque<>(recentSteps);
    }

    public static VnextObservationLedger initial() {
        return initial(0L);
    }

    public static VnextObservationLedger initial(long episodeId) {
        return new VnextObservationLedger(false, 0L, 0L, Integer.MIN_VALUE, -1L,
                false, -1L, false, 0L, 0, 0L, false, false,
                false, false, -1L, false, 0L, episodeId, -1L, new ArrayDeque<Long>());
    }

    public VnextObservationLedger proximity(boolean isNear, long nowMs) {
        Deque<Long> prunedSteps = copyAndPrune(nowMs);
        // A repeated near report clears far confirmation and reacquisition, while a repeated far
        // report keeps both.
        if (isNear == near) {
            // Repeated state: refresh the observation time for the evidence freshness window
            // but preserve episode boundaries.
            int departureSteps = isNear ? activeDepartureSteps(nowMs) : stepsSinceFar;
            return new VnextObservationLedger(near, nearSinceMs, nowMs, filteredRssi, rssiObservedAtMs,
                    weakening, weakeningObservedAtMs, isNear ? false : farConfirmed,
                    isNear ? 0L : farSinceMs, departureSteps, lastDepartureStepMs, bleLostConfirmed,
                    isNear ? false : bleReacquired, audioBtConnected, audioBtKnown,
                    audioBtObservedAtMs, gattAuthenticated, sourceEpoch, episodeId, approachConfirmedAtMs, prunedSteps);
        }
        // Far-to-near edge: starts a new episode and drops far, departure and
        // approach-confirmation state, but keeps the in-window approach steps.
        if (isNear) {
            return new VnextObservationLedger(true, nowMs, nowMs, filteredRssi, rssiObservedAtMs,
                    weakening, weakeningObservedAtMs, false, 0L, 0, 0L, false, false,
                    audioBtConnected, audioBtKnown, audioBtObservedAtMs, gattAuthenticated, sourceEpoch,
                    episodeId + 1L, -1L, prunedSteps);
        }
        // Departure steps carry over only when leaving a weakening near state. Leaving a steady
        // near state starts departure counting from zero.
        int departureSteps = near && weakening ? activeDepartureSteps(nowMs) : 0;
        // farSinceMs is stamped even though farConfirmed stays false, so step can see that far
        // came after near. Approach history is discarded.
        return new VnextObservationLedger(false, nearSinceMs, nowMs, filteredRssi, rssiObservedAtMs,
                weakening, weakeningObservedAtMs, false, nowMs,
                departureSteps,
                departureSteps == 0 ? 0L : lastDepartureStepMs,
                bleLostConfirmed, false, audioBtConnected,
                audioBtKnown, audioBtObservedAtMs, gattAuthenticated, sourceEpoch, episodeId, -1L,
                new ArrayDeque<Long>());
    }

    public VnextObservationLedger rssi(int rssi, boolean weak, long nowMs) {
        Deque<Long> prunedSteps = copyAndPrune(nowMs);
        // Treat a weakening edge as a leg boundary and drop prior-leg step history.
        int activeSteps = stepsSinceFar;
        // weakeningObservedAtMs is set to nowMs on every RSSI sample, not only when the weak flag
        // changes.
        long activeDepartureMs = lastDepartureStepMs;
        // For example, going weak at t=5000 empties approach steps but keeps the departure count.
        // Recovering to strong empties both.
        if (weak != weakening) {
            prunedSteps.clear();
            if (!weak) {
                // Recovery: clear any departure evidence from the previous leg.
                activeSteps = 0;
                activeDepartureMs = 0L;
            }
        }
        return new VnextObservationLedger(near, nearSinceMs, proximityObservedAtMs, rssi, nowMs,
                weak, nowMs, farConfirmed, farSinceMs, activeSteps, activeDepartureMs,
                bleLostConfirmed, bleReacquired, audioBtConnected, audioBtKnown,
                audioBtObservedAtMs, gattAuthenticated, sourceEpoch, episodeId, approachConfirmedAtMs, prunedSteps);
    }

    /** Clears a confirmed far state, keeping only still-active departure steps. */
    public VnextObservationLedger farCollapsed(long nowMs) {
        // Returns the same instance, without pruning, when far was never confirmed.
        if (!farConfirmed) {
            return this;
        }
        int departureSteps = activeDepartureSteps(nowMs);
        return copy(nowMs, near, nearSinceMs, filteredRssi, rssiObservedAtMs, weakening,
                weakeningObservedAtMs, false, 0L, departureSteps,
                departureSteps == 0 ? 0L : lastDepartureStepMs,
                bleLostConfirmed, bleReacquired, audioBtConnected, audioBtKnown,
                audioBtObservedAtMs, gattAuthenticated, sourceEpoch, episodeId, approachConfirmedAtMs);
    }

    /**
     * Forces near off, stamps farSinceMs, clears reacquisition and keeps only departure steps
     * still within the window.
     */
    public VnextObservationLedger farConfirmed(long nowMs) {
        int departureSteps = activeDepartureSteps(nowMs);
        return copy(nowMs, false, nearSinceMs, filteredRssi, rssiObservedAtMs, weakening,
                weakeningObservedAtMs, true, nowMs, departureSteps,
                departureSteps == 0 ? 0L : lastDepartureStepMs,
                bleLostConfirmed, false, audioBtConnected, audioBtKnown,
                audioBtObservedAtMs, gattAuthenticated, sourceEpoch, episodeId, approachConfirmedAtMs);
    }

    public VnextObservationLedger step(boolean approaching, long nowMs) {
        Deque<Long> prunedSteps = copyAndPrune(nowMs);
        // nearSinceMs is checked against 0 because 0 means near never started. While near,
        // approach steps count only in the first 15 s after the near edge.
        boolean nearFresh = near && nearSinceMs > 0L && nowMs >= nearSinceMs
                && nowMs - nearSinceMs <= EVIDENCE_FRESH_MS;
        if (approaching && !weakening && (!near || nearFresh)) {
            prunedSteps.addLast(nowMs);
        }
        int activeDepartureSteps = stepsSinceFar;
        long activeDepartureMs = lastDepartureStepMs;
        boolean awayFromImmediateNearPresence = !near
                && farSinceMs > 0L && nearSinceMs > 0L && farSinceMs >= nearSinceMs;
        // The same approaching signal counts as a departure step when RSSI is weakening or when
        // far began after near.
        if (approaching && (weakening || awayFromImmediateNearPresence)) {
            activeDepartureMs = nowMs;
            // For example, steps at 1000 and 4000 give a count of 2. A step at 11000 is 7000 ms
            // after the last one, so the count restarts at 1.
            activeDepartureSteps = lastDepartureStepMs > 0L
                    && nowMs >= lastDepartureStepMs
                    && nowMs - lastDepartureStepMs <= DEPARTURE_STEP_WINDOW_MS
                    ? activeDepartureSteps + 1
                    : 1;
        }
        return new VnextObservationLedger(near, nearSinceMs, proximityObservedAtMs, filteredRssi,
                rssiObservedAtMs, weakening, weakeningObservedAtMs, farConfirmed, farSinceMs,
                activeDepartureSteps, activeDepartureMs, bleLostConfirmed, bleReacquired,
                audioBtConnected, audioBtKnown, audioBtObservedAtMs, gattAuthenticated, sourceEpoch, episodeId,
                approachConfirmedAtMs, prunedSteps);
    }

    /**
     * Records the confirmation time, which makes approach evidence true for 15 s regardless of
     * step count. Far, departure and BLE-lost state are cleared.
     */
    public VnextObservationLedger approachConfirmed(long nowMs) {
        return new VnextObservationLedger(near, nearSinceMs, proximityObservedAtMs, filteredRssi,
                rssiObservedAtMs, weakening, weakeningObservedAtMs, false, 0L, 0, 0L, false,
                bleReacquired, audioBtConnected, audioBtKnown, audioBtObservedAtMs, gattAuthenticated,
                sourceEpoch,
                episodeId, nowMs, copyAndPrune(nowMs));
    }

    /**
     * With audioOwnsLink false, every lost=true report is accepted as a confirmed loss.
     */
    public VnextObservationLedger bleLost(boolean lost, long nowMs) {
        return bleLost(lost, false, nowMs);
    }

    public VnextObservationLedger bleLost(boolean lost, boolean audioOwnsLink, long nowMs) {
        // When the audio link owns the radio and is connected, a loss report is treated as
        // presence. It forces near, starts a new episode only if the ledger was not already near,
        // and clears weakening, far, departure and approach history.
        if (lost && audioOwnsLink && audioBtConnected) {
            return new VnextObservationLedger(true, near ? nearSinceMs : nowMs, nowMs,
                    filteredRssi, rssiObservedAtMs, false, -1L,
                    false, 0L, 0, 0L, false, false,
                    audioBtConnected, audioBtKnown, audioBtObservedAtMs, gattAuthenticated, sourceEpoch,
                    near ? episodeId : episodeId + 1L, -1L, new ArrayDeque<Long>());
        }
        // For example, lost=true with audioOwnsLink=true but audio disconnected is accepted.
        // lost=false never clears an earlier loss, but it does clear bleReacquired.
        boolean accept = lost && (!audioOwnsLink || !audioBtConnected);
        return copy(nowMs, accept ? false : near, accept ? 0L : nearSinceMs, filteredRssi,
                rssiObservedAtMs, weakening, weakeningObservedAtMs, accept || farConfirmed,
                accept ? nowMs : farSinceMs,
                stepsSinceFar, lastDepartureStepMs, accept || bleLostConfirmed, false, audioBtConnected,
                audioBtKnown, audioBtObservedAtMs, gattAuthenticated, sourceEpoch, episodeId, approachConfirmedAtMs);
    }

    public VnextObservationLedger bleReacquired(long nowMs) {
        // Resets RSSI to its sentinel and starts a new source epoch, so samples from before
        // reacquisition are not mixed in. Only proximityObservedAtMs is refreshed.
        return new VnextObservationLedger(near, nearSinceMs, nowMs, Integer.MIN_VALUE, -1L,
                false, -1L, false, 0L, 0, 0L, false, true, audioBtConnected,
                audioBtKnown, audioBtObservedAtMs, gattAuthenticated, sourceEpoch + 1L, episodeId,
                -1L, new ArrayDeque<Long>());
    }

    public VnextObservationLedger audioBt(boolean connected, long nowMs) {
        // A connection starts a new source epoch and wipes motion and loss evidence. A
        // disconnection only records audioBtKnown=true, audioBtConnected=false and the time.
        if (connected) {
            return new VnextObservationLedger(near, nearSinceMs, proximityObservedAtMs, filteredRssi,
                    rssiObservedAtMs, false, -1L, false, 0L, 0, 0L,
                    false, false, true, true,
                    nowMs, gattAuthenticated, sourceEpoch + 1L, episodeId, -1L, new ArrayDeque<Long>());
        }
        return copy(nowMs, near, nearSinceMs, filteredRssi, rssiObservedAtMs, weakening,
                weakeningObservedAtMs, farConfirmed, farSinceMs, stepsSinceFar,
                lastDepartureStepMs, bleLostConfirmed,
                bleReacquired, false, true, nowMs, gattAuthenticated, sourceEpoch, episodeId, approachConfirmedAtMs);
    }

    /**
     * Changes only gattAuthenticated, apart from pruning approach steps.
     */
    public VnextObservationLedger gatt(boolean authenticated, long nowMs) {
        return copy(nowMs, near, nearSinceMs, filteredRssi, rssiObservedAtMs, weakening,
                weakeningObservedAtMs, farConfirmed, farSinceMs, stepsSinceFar, lastDepartureStepMs,
                bleLostConfirmed, bleReacquired,
                audioBtConnected, audioBtKnown, audioBtObservedAtMs, authenticated, sourceEpoch, episodeId, approachConfirmedAtMs);
    }

    public VnextEvidencePacket toEvidence(String vin, String bindingId, long nowMs,
                                          int unlockRssi, int lockRssi) {
        // Every derived value is computed at nowMs, so the same ledger can report fresh evidence
        // now and stale evidence later.
        Deque<Long> prunedSteps = copyAndPrune(nowMs);
        final int activeDepartureSteps = activeDepartureSteps(nowMs);
        // approachStrengthening also requires non-weakening RSSI seen within 15 s.
        // rssiObservedAtMs is checked against 0 because -1 means no sample. physicalDepartureProof
        // needs weakening with at least 5 active departure steps, or a confirmed BLE loss.
        return VnextEvidencePacket.builder()
                .vin(vin)
                .bindingId(bindingId)
                .episodeId(episodeId)
                .sourceEpoch(sourceEpoch)
                .observedAtMs(nowMs)
                .filteredRssi(filteredRssi)
                .unlockRssi(unlockRssi)
                .lockRssi(lockRssi)
                .rssiObservedAtMs(rssiObservedAtMs)
                .near(near)
                .nearFresh(near && proximityObservedAtMs > 0L
                        && nowMs >= proximityObservedAtMs
                        && nowMs - proximityObservedAtMs <= EVIDENCE_FRESH_MS)
                .farConfirmed(farConfirmed)
                .farFresh(farConfirmed && farSinceMs > 0L
                        && nowMs >= farSinceMs
                        && nowMs - farSinceMs <= EVIDENCE_FRESH_MS)
                .weakening(weakening)
                .weakeningObservedAtMs(weakeningObservedAtMs)
                .approachEvidence(prunedSteps.size() >= APPROACH_MIN_STEPS
                        || isApproachConfirmationFresh(nowMs))
                .approachStrengthening((prunedSteps.size() >= APPROACH_MIN_STEPS && !weakening
                        && rssiObservedAtMs >= 0L && nowMs >= rssiObservedAtMs
                        && nowMs - rssiObservedAtMs <= EVIDENCE_FRESH_MS)
                        || isApproachConfirmationFresh(nowMs))
                .departureSteps(activeDepartureSteps)
                .bleLostConfirmed(bleLostConfirmed)
                .bleReacquired(bleReacquired)
                .audioBtConnected(audioBtConnected)
                .audioBtKnown(audioBtKnown)
                .audioBtObservedAtMs(audioBtObservedAtMs)
                .gattAuthenticated(gattAuthenticated)
                .physicalDepartureProof((weakening && activeDepartureSteps >= 5) || bleLostConfirmed)
                .build();
    }

    private int activeDepartureSteps(long nowMs) {
        // Reports zero when there is no step, when the clock ran backwards, while near without
        // weakening, or when the window has lapsed. For example, a last step at 10000 with nowMs
        // 16001 gives 0.
        if (lastDepartureStepMs <= 0L || nowMs < lastDepartureStepMs
                || (near && !weakening)
                || nowMs - lastDepartureStepMs > DEPARTURE_STEP_WINDOW_MS) {
            return 0;
        }
        return stepsSinceFar;
    }

    private boolean isApproachConfirmationFresh(long nowMs) {
        // The -1 sentinel fails the first check, so a confirmation that was never set is never
        // fresh.
        return approachConfirmedAtMs >= 0L
                && nowMs >= approachConfirmedAtMs
                && nowMs - approachConfirmedAtMs <= EVIDENCE_FRESH_MS;
    }

    /**
     * Keeps the current proximityObservedAtMs and pruned approach steps, for events that change
     * neither of them.
     */
    private VnextObservationLedger copy(long nowMs, boolean near, long nearSinceMs, int filteredRssi, long rssiObservedAtMs,
                                        boolean weakening, long weakeningObservedAtMs, boolean farConfirmed,
                                        long farSinceMs, int stepsSinceFar, long lastDepartureStepMs, boolean bleLostConfirmed,
                                        boolean bleReacquired, boolean audioBtConnected, boolean audioBtKnown,
                                        long audioBtObservedAtMs, boolean gattAuthenticated, long sourceEpoch, long episodeId,
                                        long approachConfirmedAtMs) {
        return new VnextObservationLedger(near, nearSinceMs, proximityObservedAtMs, filteredRssi, rssiObservedAtMs,
                weakening, weakeningObservedAtMs, farConfirmed, farSinceMs, stepsSinceFar,
                lastDepartureStepMs, bleLostConfirmed, bleReacquired,
                audioBtConnected, audioBtKnown, audioBtObservedAtMs, gattAuthenticated, sourceEpoch, episodeId,
                approachConfirmedAtMs, copyAndPrune(nowMs));
    }

    private Deque<Long> copyAndPrune(long nowMs) {
        Deque<Long> result = new ArrayDeque<>(recentSteps);
        // Pruning stops at the first in-window entry. For example, steps at 0, 20000 and 40000
        // with nowMs 45000 drop only the step at 0. An entry later than nowMs is also dropped.
        while (!result.isEmpty() && (nowMs < result.peekFirst() || nowMs - result.peekFirst() > APPROACH_STEP_WINDOW_MS)) {
            result.removeFirst();
        }
        return result;
    }
}
