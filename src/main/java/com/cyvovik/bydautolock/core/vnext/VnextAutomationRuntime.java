/*
 * Turns BLE, proximity, step, audio, GATT and vehicle-status callbacks into reducer events and
 * passes each to one VnextAutomationEngine, either to dispatch or to preview it. The constructor
 * builds that engine once, together with its reducer, policy and command gateway. Every event
 * carries a source epoch and a sequence number. The sequence rises by one per event, and a BLE
 * reacquisition (real or previewed) moves to a new epoch and restarts the sequence. Manual and
 * automatic climate submissions build an evidence packet and an intent from one snapshot of engine
 * state plus the local RSSI thresholds. Command-attempt lifecycle calls are forwarded to the
 * engine. Every public method is synchronized on the runtime, so counter updates, configuration
 * changes and engine calls do not interleave.
 */
package com.cyvovik.bydautolock.core.vnext;

import java.util.List;
import java.util.UUID;

public final class VnextAutomationRuntime {
    /**
     * Set once from the constructor, with null stored as an empty string. It is stamped on every
     * evidence packet, intent and HVAC readback truth built here.
     */
    private final String vin;
    private final String bindingId;
    /**
     * Fixed for the runtime's life and copied into every evidence packet and intent that
     * submitManual and submitAutomaticClimateOn build.
     */
    private final long credentialGeneration;
    /**
     * Mutable thresholds, replaced by updateConfiguration and read when evidence packets are
     * built.
     */
    private int unlockRssi;
    private int lockRssi;
    private boolean autoUnlockEnabled;
    private boolean autoLockEnabled;
    private final VnextAutomationEngine engine;
    /**
     * Epoch of the event source. It is incremented only by onBleReacquired and
     * previewBleReacquired.
     */
    private long sourceEpoch;
    /**
     * Sequence number within the current epoch, incremented before each event is built and reset
     * to 0 on reacquisition. For example, three events in epoch 0 carry sequences 1, 2 and 3, and
     * the reacquire event that follows carries epoch 1, sequence 1.
     */
    private long sourceSequence;

    /**
     * Convenience form with auto-unlock and auto-lock both enabled and an initial time of 0.
     */
    public VnextAutomationRuntime(String vin,
                                  String bindingId,
                                  long credentialGeneration,
                                  int unlockRssi,
                                  int lockRssi,
                                  boolean audioBtConfigured,
                                  VnextCommandJournal journal,
                                  VnextAutomationEngine.CommandSink sink) {
        this(vin, bindingId, credentialGeneration, unlockRssi, lockRssi, audioBtConfigured,
                true, true,
                journal, sink);
    }

    public VnextAutomationRuntime(String vin,
                                  String bindingId,
                                  long credentialGeneration,
                                  int unlockRssi,
                                  int lockRssi,
                                  boolean audioBtConfigured,
                                  boolean autoUnlockEnabled,
                                  boolean autoLockEnabled,
                                  VnextCommandJournal journal,
                                  VnextAutomationEngine.CommandSink sink) {
        this(vin, bindingId, credentialGeneration, unlockRssi, lockRssi, audioBtConfigured,
                autoUnlockEnabled, autoLockEnabled, 0L, journal, sink);
    }

    /**
     * A single VnextPolicy instance is shared by the reducer and the gateway. The reducer receives
     * the null-normalized vin and bindingId, not the raw arguments. The journal goes only to the
     * gateway.
     */
    public VnextAutomationRuntime(String vin,
                                  String bindingId,
                                  long credentialGeneration,
                                  int unlockRssi,
                                  int lockRssi,
                                  boolean audioBtConfigured,
                                  boolean autoUnlockEnabled,
                                  boolean autoLockEnabled,
                                  long initialAtMs,
                                  VnextCommandJournal journal,
                                  VnextAutomationEngine.CommandSink sink) {
        this.vin = vin == null ? "" : vin;
        this.bindingId = bindingId == null ? "" : bindingId;
        this.credentialGeneration = credentialGeneration;
        this.unlockRssi = unlockRssi;
        this.lockRssi = lockRssi;
        this.autoUnlockEnabled = autoUnlockEnabled;
        this.autoLockEnabled = autoLockEnabled;
        VnextPolicy policy = new VnextPolicy();
        VnextAutomationReducer reducer = new VnextAutomationReducer(
                policy, this.vin, this.bindingId, credentialGeneration,
                unlockRssi, lockRssi, audioBtConfigured,
                autoUnlockEnabled, autoLockEnabled);
        // The engine starts from State.initial(initialAtMs) and also receives audioBtConfigured
        // directly, in addition to the reducer's copy.
        engine = new VnextAutomationEngine(
                reducer,
                new VnextCommandGateway(policy, journal),
                VnextAutomationReducer.State.initial(initialAtMs),
                sink,
                audioBtConfigured);
    }

    /**
     * The event's boolean slot carries near, and the RSSI slot is 0 because proximity has no
     * signal value.
     */
    public synchronized VnextAutomationReducer.Result onProximity(boolean near, long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.PROXIMITY, near, 0,
                null, nowMs));
    }

    /**
     * Both the measured rssi and the weakening flag travel in the same event.
     */
    public synchronized VnextAutomationReducer.Result onRssi(int rssi, boolean weakening, long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.RSSI, weakening, rssi, null, nowMs));
    }

    /**
     * The two far events are told apart by kind. The boolean is fixed: true for confirmed, false
     * for collapsed.
     */
    public synchronized VnextAutomationReducer.Result onFarConfirmed(long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.FAR_CONFIRMED, true, 0,
                null, nowMs));
    }

    public synchronized VnextAutomationReducer.Result onFarCollapsed(long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.FAR_COLLAPSED, false, 0,
                null, nowMs));
    }

    public synchronized VnextAutomationReducer.Result onStep(boolean approaching, long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.STEP, approaching, 0,
                null, nowMs));
    }

    public synchronized VnextAutomationReducer.Result onApproachConfirmed(long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.APPROACH_CONFIRMED, true, 0,
                null, nowMs));
    }

    /**
     * Equivalent to the three-argument overload with hardAdapterLoss false: both put 0 in the RSSI
     * slot.
     */
    public synchronized VnextAutomationReducer.Result onBleLost(boolean lost, long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.BLE_LOST, lost, 0, null, nowMs));
    }

    public synchronized VnextAutomationReducer.Result onBleLost(boolean lost,
                                                                boolean hardAdapterLoss,
                                                                long nowMs) {
        // The hard-adapter-loss flag is carried in the RSSI slot as 1 or 0, because this event has
        // no signal value of its own.
        return engine.dispatch(next(VnextAutomationReducer.EventKind.BLE_LOST, lost,
                hardAdapterLoss ? 1 : 0, null, nowMs));
    }

    public synchronized VnextAutomationReducer.Result onBleReacquired(long nowMs) {
        // The epoch is bumped before next() runs, so the reacquire event itself is the first event
        // of the new epoch, with sequence 1.
        sourceEpoch++;
        sourceSequence = 0L;
        return engine.dispatch(next(VnextAutomationReducer.EventKind.BLE_REACQUIRED,
                true, 0, null, nowMs));
    }

    public synchronized boolean markRejected(VnextCommandAttempt attempt, long nowMs, int rejectCode) {
        return engine.markRejected(attempt, nowMs, rejectCode);
    }

    public synchronized void setTransportPreflight(VnextAutomationEngine.TransportPreflight preflight) {
        engine.setTransportPreflight(preflight);
    }

    public synchronized VnextAutomationReducer.Result onAudioBt(boolean connected, long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.AUDIO_BT, connected, 0,
                null, nowMs));
    }

    public synchronized VnextAutomationReducer.Result onGatt(boolean observed, long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.GATT, observed, 0,
                null, nowMs));
    }

    public synchronized VnextAutomationReducer.Result onVehicleTruth(VnextVehicleTruth truth, long nowMs) {
        return engine.dispatch(next(VnextAutomationReducer.EventKind.VEHICLE_TRUTH, false, 0,
                truth, nowMs));
    }

    public synchronized VnextAutomationReducer.Result onHvacObserved(VnextVehicleTruth.HvacState state,
                                                                     long nowMs) {
        // Builds the HVAC truth from the engine's current truth, observed at nowMs, using the same
        // constant arguments as onHvacReadback. The result is dispatched as an HVAC_TRUTH event
        // with a fresh random id.
        VnextVehicleTruth truth = engine.state().truth.withHvacObserved(state,
                VnextObservationSource.VEHICLE_STATUS, nowMs, 15_000L, 100);
        return engine.dispatch(next(VnextAutomationReducer.EventKind.HVAC_TRUTH, false, 0,
                truth, nowMs));
    }

    public synchronized VnextAutomationReducer.Result onHvacReadback(VnextVehicleTruth.HvacState state,
                                                                     long sourceObservedAtMs,
                                                                     long receivedAtMs) {
        VnextAutomationReducer.State current = engine.state();
        // Example: lastAcceptedAtMs 5000, receivedAtMs 4000 and sourceObservedAtMs 3000 give
        // latest 4000 and receiptTime 5000. The observation time stays 3000 in the truth and the
        // event.
        long latest = Math.max(receivedAtMs, sourceObservedAtMs);
        // Never report a receipt time earlier than the last accepted event.
        long receiptTime = current.lastAcceptedAtMs > latest ? current.lastAcceptedAtMs : latest;
        VnextVehicleTruth truth = current.truth.withHvacObserved(state,
                VnextObservationSource.VEHICLE_STATUS, sourceObservedAtMs, 15_000L, 100)
                .forBinding(vin, bindingId);
        // Readback events come from their own factory rather than next(), so the sequence is
        // advanced here directly.
        sourceSequence++;
        return engine.dispatch(VnextAutomationReducer.Event.hvacReadback(
                truth, sourceObservedAtMs, receiptTime, sourceEpoch, sourceSequence));
    }

    public synchronized VnextAutomationReducer.Result onVehicleReadback(
            VnextVehicleTruth truth,
            long sourceObservedAtMs,
            long receivedAtMs) {
        // Unlike onHvacReadback, the truth and receivedAtMs are passed through unchanged, with no
        // receipt-time clamping or binding.
        sourceSequence++;
        return engine.dispatch(VnextAutomationReducer.Event.vehicleReadback(
                truth, sourceObservedAtMs, receivedAtMs, sourceEpoch, sourceSequence));
    }

    public synchronized VnextAutomationReducer.Result submitManual(VnextControlIntent.Kind kind,
                                                                    VnextControlIntent.Origin origin,
                                                                    long nowMs) {
        // State is read once, so the evidence packet, the intent's episodeId and the truth handed
        // to the engine all come from the same snapshot. Manual submission does not advance the
        // event sequence.
        VnextAutomationReducer.State state = engine.state();
        VnextEvidencePacket packet = state.ledger.toEvidence(vin, bindingId, nowMs,
                unlockRssi, lockRssi).withCredentialGeneration(credentialGeneration);
        VnextControlIntent intent = new VnextControlIntent(kind, origin, vin, bindingId,
                state.ledger.episodeId, credentialGeneration, nowMs);
        return engine.submitManual(intent, state.truth, packet, nowMs);
    }

    public synchronized VnextAutomationReducer.Result submitAutomaticClimateOn(long nowMs) {
        VnextAutomationReducer.State state = engine.state();
        // Same snapshot approach as submitManual, but the kind and origin are fixed to HVAC_ON
        // from AUTO_APPROACH.
        VnextEvidencePacket packet = state.ledger.toEvidence(vin, bindingId, nowMs,
                unlockRssi, lockRssi).withCredentialGeneration(credentialGeneration);
        VnextControlIntent intent = new VnextControlIntent(VnextControlIntent.Kind.HVAC_ON,
                VnextControlIntent.Origin.AUTO_APPROACH, vin, bindingId,
                state.ledger.episodeId, credentialGeneration, nowMs);
        return engine.submitAutomaticClimateOn(intent, state.truth, packet, nowMs);
    }

    /**
     * This and the following attempt-lifecycle methods forward to the engine under the runtime's
     * lock, so they are serialized with event dispatch and configuration changes.
     */
    public synchronized boolean markSent(VnextCommandAttempt attempt) {
        return engine.markSent(attempt);
    }

    public synchronized boolean cancelBeforeTransport(VnextCommandAttempt attempt, long nowMs) {
        return engine.cancelBeforeTransport(attempt, nowMs);
    }

    public synchronized boolean markDeliveryAcked(VnextCommandAttempt attempt) {
        return engine.markDeliveryAcked(attempt);
    }

    public synchronized boolean markEffectUnknown(VnextCommandAttempt attempt, long nowMs) {
        return engine.markEffectUnknown(attempt, nowMs);
    }

    public synchronized void blockAutomaticRetry(VnextCommandAttempt attempt) {
        engine.blockAutomaticRetry(attempt);
    }

    public synchronized void blockAutomaticRetry(VnextCommandAttempt attempt, long nowMs, String code) {
        engine.blockAutomaticRetry(attempt, nowMs, code);
    }

    public synchronized List<String> drainFenceEvents() {
        return engine.drainFenceEvents();
    }

    public synchronized boolean markDeliveryFailed(VnextCommandAttempt attempt) {
        return engine.markDeliveryFailed(attempt);
    }
    public synchronized boolean markDeliveryFailed(VnextCommandAttempt attempt, long nowMs) {
        return engine.markDeliveryFailed(attempt, nowMs);
    }

    public synchronized VnextAutomationReducer.Result confirmEffect(VnextCommandAttempt attempt,
                                                                    VnextVehicleTruth truth,
                                                                    long nowMs) {
        return engine.confirmEffect(attempt, truth, nowMs);
    }

    public synchronized VnextAutomationReducer.State state() {
        return engine.state();
    }

    public synchronized void updateConfiguration(int nextUnlockRssi, int nextLockRssi,
                                                 boolean audioBtConfigured,
                                                 boolean enableAutoUnlock,
                                                 boolean enableAutoLock) {
        // Local copies are updated first, so later evidence packets use the new thresholds.
        // audioBtConfigured is only forwarded, not kept here.
        unlockRssi = nextUnlockRssi;
        lockRssi = nextLockRssi;
        autoUnlockEnabled = enableAutoUnlock;
        autoLockEnabled = enableAutoLock;
        // The engine receives the same values. sourceEpoch and sourceSequence are left unchanged.
        engine.updateConfiguration(nextUnlockRssi, nextLockRssi, audioBtConfigured,
                enableAutoUnlock, enableAutoLock);
    }

    public synchronized VnextAutomationReducer.Result preview(VnextAutomationReducer.EventKind kind,
                                                              boolean booleanValue,
                                                              int rssi,
                                                              VnextVehicleTruth truth,
                                                              long nowMs) {
        // Preview still goes through next(), so it consumes a sequence number. With the sequence
        // at 4, a preview uses 5 and the next dispatched event gets 6.
        return engine.preview(next(kind, booleanValue, rssi, truth, nowMs));
    }

    public synchronized VnextAutomationReducer.Result previewBleReacquired(long nowMs) {
        // Advances the epoch and resets the sequence exactly as onBleReacquired does, so the
        // runtime's counters move even though the event is only previewed.
        sourceEpoch++;
        sourceSequence = 0L;
        return engine.preview(next(VnextAutomationReducer.EventKind.BLE_REACQUIRED,
                true, 0, null, nowMs));
    }

    /** Builds an event with a fresh id, stamped with the current source epoch and next sequence. */
    private VnextAutomationReducer.Event next(VnextAutomationReducer.EventKind kind,
                                              boolean booleanValue,
                                              int rssi,
                                              VnextVehicleTruth truth,
                                              long nowMs) {
        // Incremented before building, so within each epoch the first event carries sequence 1.
        sourceSequence++;
        return VnextAutomationReducer.Event.identified(kind, booleanValue, rssi, truth,
                nowMs, UUID.randomUUID().toString(), sourceEpoch, sourceSequence);
    }
}
