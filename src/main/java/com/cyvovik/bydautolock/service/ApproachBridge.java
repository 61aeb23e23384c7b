/*
 * Records timestamps of confirmed distance steps in two queues: an active one pruned at 30 s and a
 * retained one pruned at 90 s. onNearEdge arms the bridge when enough recent, tightly clustered
 * steps exist. shouldFireNow then fires it once after the delay and clears all state. After a BLE
 * loss, retainEvidenceAfterBleLoss drops the active queue but keeps the retained one, so
 * armRetainedEvidence can arm from it later. Every method that touches state is synchronized on
 * the instance.
 */
package com.cyvovik.bydautolock.service;

import java.util.ArrayDeque;

/**
 * Counts approach step events inside two sliding windows and decides
 * when to fire the approach bridge. Pure, no android deps.
 */
final class ApproachBridge {

    static final long PRE_NEAR_WINDOW_MS = 30_000L;
    static final long PRE_NEAR_CLUSTER_WINDOW_MS = 10_000L;
    static final long RETURN_EVIDENCE_WINDOW_MS = 90_000L;
    static final long LAST_STEP_TO_NEAR_MS = PRE_NEAR_WINDOW_MS;
    static final int MIN_PRE_NEAR_STEPS = 5;
    /**
     * shouldFireNow allows a 50 ms margin, so the effective delay is 1750 ms.
     */
    static final long BRIDGE_DELAY_MS = 1_800L;

    /**
     * Timestamps are appended in call order. Pruning pops only from the head, which assumes nowMs
     * never decreases.
     */
    private final ArrayDeque<Long> preNearSteps = new ArrayDeque<>();
    private final ArrayDeque<Long> retainedApproachSteps = new ArrayDeque<>();
    private boolean retainedEvidenceArmed = false;
    private long armedNearMs = 0L;
    private boolean fired = false;
    private String lastMissReason = "";
    private int lastMissAfterPrune = 0;
    private int lastClearedCount = 0;
    /**
     * The miss fields are diagnostics only. An age of -1 means there was no step to measure.
     */
    private long lastMissLastAgeMs = -1L;

    /** Observe a confirmed distance step. */
    synchronized void onStep(long nowMs, boolean farBandAtStep, boolean appNear) {
        onStep(nowMs, farBandAtStep, appNear, true);
    }

    /** Observe a confirmed distance step. Far-band steps are ignored; steps
     *  outside app-near are ignored only when counted is set. */
    synchronized void onStep(long nowMs, boolean farBandAtStep, boolean appNear,
                             boolean counted) {
        if (farBandAtStep) return;
        // Far-band steps are always dropped. The three-argument overload passes counted=true, so
        // it also drops steps taken outside app-near.
        if (!appNear && counted) return;
        preNearSteps.addLast(nowMs);
        retainedApproachSteps.addLast(nowMs);
        prune(nowMs);
        pruneRetained(nowMs);
    }

    /** The counted far-to-near edge. */
    synchronized boolean onNearEdge(long nowMs) {
        prune(nowMs);
        Long last = preNearSteps.peekLast();
        int after = preNearSteps.size();
        long lastAge = last != null ? nowMs - last : -1L;
        // Example: steps at 0, 2, 4, 6 and 8 s with the edge at 20 s. The count is 5, the last
        // step is 12 s old (within 30 s), and the five steps span 8 s (within 10 s), so the bridge
        // arms.
        if (after >= MIN_PRE_NEAR_STEPS && last != null
                && lastAge <= LAST_STEP_TO_NEAR_MS
                && hasClusterWithinWindow()) {
            armedNearMs = nowMs;
            fired = false;
            lastMissReason = "";
            lastMissAfterPrune = after;
            lastMissLastAgeMs = lastAge;
            return true;
        }
        pruneRetained(nowMs);
        // The checks run in a set order. A short count wins first; if the last step is still
        // fresh, the cluster test must have failed; otherwise the last step is stale.
        if (after < MIN_PRE_NEAR_STEPS) {
            lastMissReason = "COUNT_SHORT";
        } else if (last != null && lastAge <= LAST_STEP_TO_NEAR_MS) {
            lastMissReason = "NO_6S_CLUSTER";
        } else {
            lastMissReason = "LAST_STEP_STALE";
        }
        lastMissAfterPrune = after;
        lastMissLastAgeMs = lastAge;
        // A miss clears the active steps, recording how many in lastClearedCount, so the next edge
        // needs new steps. The retained queue is kept.
        resetActive();
        return false;
    }

    /** Remember confirmed approach evidence after a BLE loss. */
    synchronized void retainEvidenceAfterBleLoss(long nowMs) {
        // Cancel the active path but preserve the retained step ledger.
        armedNearMs = 0L;
        fired = false;
        // The queue is cleared directly instead of through resetActive, so lastClearedCount keeps
        // its earlier value.
        preNearSteps.clear();
        retainedEvidenceArmed = true;
        pruneRetained(nowMs);
    }

    synchronized boolean hasRetainedEvidence(long nowMs) {
        if (!retainedEvidenceArmed) return false;
        pruneRetained(nowMs);
        Long last = retainedApproachSteps.peekLast();
        // This uses the same count and cluster rule as onNearEdge, but the last step may be up to
        // 90 s old.
        return retainedApproachSteps.size() >= MIN_PRE_NEAR_STEPS
                && last != null
                && nowMs - last <= RETURN_EVIDENCE_WINDOW_MS
                && hasRetainedClusterWithinWindow();
    }

    synchronized boolean armRetainedEvidence(long nowMs) {
        if (!hasRetainedEvidence(nowMs)) return false;
        armedNearMs = nowMs;
        fired = false;
        lastMissReason = "";
        lastMissAfterPrune = retainedApproachSteps.size();
        Long last = retainedApproachSteps.peekLast();
        lastMissLastAgeMs = last != null ? nowMs - last : -1L;
        return true;
    }

    private boolean hasClusterWithinWindow() {
        int n = preNearSteps.size();
        if (n < MIN_PRE_NEAR_STEPS) return false;
        Long[] a = preNearSteps.toArray(new Long[0]);
        // Slides a window of five consecutive timestamps and compares a[i+4] with a[i]. Steps at
        // 0, 3, 6, 9 and 12 s span 12 s and fail. Adding a sixth step at 13 s passes, because a[5]
        // - a[1] = 10.
        for (int i = 0; i + (MIN_PRE_NEAR_STEPS - 1) < n; i++) {
            if (a[i + (MIN_PRE_NEAR_STEPS - 1)] - a[i] <= PRE_NEAR_CLUSTER_WINDOW_MS) return true;
        }
        return false;
    }

    private boolean hasRetainedClusterWithinWindow() {
        int n = retainedApproachSteps.size();
        if (n < MIN_PRE_NEAR_STEPS) return false;
        Long[] a = retainedApproachSteps.toArray(new Long[0]);
        for (int i = 0; i + (MIN_PRE_NEAR_STEPS - 1) < n; i++) {
            if (a[i + (MIN_PRE_NEAR_STEPS - 1)] - a[i] <= PRE_NEAR_CLUSTER_WINDOW_MS) return true;
        }
        return false;
    }

    synchronized String lastMissReason() { return lastMissReason; }
    synchronized int lastMissAfterPrune() { return lastMissAfterPrune; }
    synchronized int lastClearedCount() { return lastClearedCount; }
    synchronized long lastMissLastAgeMs() { return lastMissLastAgeMs; }

    /** One-shot fire check. */
    synchronized boolean shouldFireNow(long nowMs) {
        if (armedNearMs == 0L || fired) return false;
        // Example: armed at 1000 and now at 2750 gives 1750, which is not below 1750, so it fires.
        if (nowMs - armedNearMs < BRIDGE_DELAY_MS - 50L) return false;
        fired = true;
        // reset zeroes armedNearMs and clears both queues, so each arming fires at most once and
        // isArmed is false afterwards.
        reset();
        return true;
    }

    /** Cancel any armed or pending bridge. */
    synchronized void cancel() {
        reset();
    }

    /**
     * Unlike cancel, this keeps the retained steps and the retained-evidence flag.
     */
    synchronized void cancelActive() {
        resetActive();
    }

    /** Whether a bridge is currently armed. */
    synchronized boolean isArmed() {
        return armedNearMs != 0L;
    }

    /** A retry is allowed only while the armed bridge is unfired and no older
     *  than maxAgeMs. */
    synchronized boolean canRetry(long nowMs, long maxAgeMs) {
        return armedNearMs != 0L && !fired && nowMs - armedNearMs <= maxAgeMs;
    }

    synchronized long armedAgeMs(long nowMs) {
        // Returns -1 when nothing is armed.
        return armedNearMs == 0L ? -1L : nowMs - armedNearMs;
    }

    /** Test observability only. */
    synchronized int preNearStepCountForTest() {
        return preNearSteps.size();
    }

    private void reset() {
        resetActive();
        retainedApproachSteps.clear();
        retainedEvidenceArmed = false;
    }

    private void resetActive() {
        armedNearMs = 0L;
        fired = false;
        // The count is taken before clearing, which is what lastClearedCount reports.
        lastClearedCount = preNearSteps.size();
        preNearSteps.clear();
    }

    private void prune(long nowMs) {
        while (!preNearSteps.isEmpty()
                && nowMs - preNearSteps.peekFirst() > PRE_NEAR_WINDOW_MS) {
            preNearSteps.pollFirst();
        }
    }

    private void pruneRetained(long nowMs) {
        while (!retainedApproachSteps.isEmpty()
                && nowMs - retainedApproachSteps.peekFirst() > RETURN_EVIDENCE_WINDOW_MS) {
            retainedApproachSteps.pollFirst();
        }
    }

    static boolean doorCommandCancelsBridge(boolean lockRequested, boolean unlockRequested) {
        // A lock request and an unlock request each cancel the bridge.
        return lockRequested || unlockRequested;
    }

    long bridgeDelayMs() {
        return BRIDGE_DELAY_MS;
    }
}
