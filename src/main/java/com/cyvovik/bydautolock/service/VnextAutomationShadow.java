/*
 * Turns Bluetooth proximity, RSSI, GATT, audio-link, HVAC and vehicle-status observations into
 * calls on a VnextAutomationRuntime, and converts status frames into VnextVehicleTruth. When a
 * command sink is given, events reach the runtime's mutating handlers and a journal kept in
 * SharedPreferences. Without a sink, most events go to runtime.preview over an in-memory journal,
 * and HVAC events return a hold decision instead. Every status frame passes through toTruth, which
 * keeps a per-axis opening latch in StorageManager, so an opened cabin door, trunk or hood reads
 * OPEN until a non-stale, trusted CLOSED arrives, even in preview mode. The VIN and binding id are
 * captured once at construction and later compared against what storage reports now.
 */
package com.cyvovik.bydautolock.service;

import android.content.Context;

import com.cyvovik.bydautolock.core.vnext.VnextAutomationEngine;
import com.cyvovik.bydautolock.core.vnext.VnextAutomationReducer;
import com.cyvovik.bydautolock.core.vnext.VnextAutomationRuntime;
import com.cyvovik.bydautolock.core.vnext.VnextCommandAttempt;
import com.cyvovik.bydautolock.core.vnext.VnextCommandJournal;
import com.cyvovik.bydautolock.core.vnext.VnextControlIntent;
import com.cyvovik.bydautolock.core.vnext.VnextDecision;
import com.cyvovik.bydautolock.core.vnext.VnextInMemoryCommandJournal;
import com.cyvovik.bydautolock.core.vnext.VnextObservationLedger;
import com.cyvovik.bydautolock.core.vnext.VnextObservationSource;
import com.cyvovik.bydautolock.core.vnext.VnextTruthAxis;
import com.cyvovik.bydautolock.core.vnext.VnextVehicleTruth;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.List;

/** Feeds observations to the vNext runtime; without a command sink it only previews decisions. */
public final class VnextAutomationShadow {
    /**
     * Indexes into both LATCH_AXIS_NAMES and latchSeenMs, so the order cabin, trunk, hood must
     * stay the same in all three places.
     */
    private static final int AXIS_CABIN = 0;
    private static final int AXIS_TRUNK = 1;
    private static final int AXIS_HOOD = 2;
    /**
     * Max age given to most truth axes: motion, power, HVAC, an UNLOCKED lock, a CLOSED cabin door
     * and any trunk or hood reading.
     */
    static final long DEFAULT_TRUTH_FRESH_MS = 15_000L;
    /**
     * Max age for an OPEN cabin door axis in doorAxis, so an opening is remembered four times
     * longer than a closing.
     */
    static final long DOOR_OPEN_MEMORY_MS = 60_000L;
    /**
     * Max age used by lockAxis for a LOCKED reading; UNLOCKED gets only the default window.
     */
    static final long LOCKED_MEMORY_MS = 60_000L;
    /**
     * Storage keys for the opening latches, read and written through
     * StorageManager.getOpeningLatchMs and setOpeningLatchMs.
     */
    private static final String[] LATCH_AXIS_NAMES = {"cabin", "trunk", "hood"};
    /**
     * Window in which bindingStillCurrent returns its cached answer instead of reading storage
     * again.
     */
    private static final long BINDING_CHECK_THROTTLE_MS = 1_000L;
    private final StorageManager storageManager;
    private final String vin;
    private final String bindingId;
    private final boolean active;
    private final VnextAutomationRuntime runtime;
    /**
     * Time of the last binding check; 0 means no check has happened yet, so the cache is skipped.
     */
    private volatile long bindingCheckAtMs;
    /**
     * Cached answer of the last binding check; it starts true and is only trusted together with
     * bindingCheckAtMs.
     */
    private volatile boolean bindingCheckResult = true;

    public VnextAutomationShadow(Context context, StorageManager storageManager) {
        this(context, storageManager, null);
    }

    /**
     * Creates the shadow. With a sink it runs active on a persistent journal;
     * without one it only previews decisions on an in-memory journal.
     */
    public VnextAutomationShadow(Context context, StorageManager storageManager,
                                 VnextAutomationEngine.CommandSink commandSink) {
        if (context == null || storageManager == null) throw new IllegalArgumentException("dependencies required");
        this.storageManager = storageManager;
        // Cleaned, so vin is never null; it is empty when storage has no command VIN.
        vin = clean(storageManager.resolveCommandVin());
        bindingId = buildBindingId(storageManager, vin);
        // The sink alone decides between active and preview mode for the whole lifetime of the
        // object.
        active = commandSink != null;
        VnextCommandJournal journal = commandSink == null
                ? new VnextInMemoryCommandJournal()
                : new VnextSharedPreferencesCommandJournal(context.getSharedPreferences("vnext_command_journal",
                        Context.MODE_PRIVATE));
        if (journal instanceof VnextSharedPreferencesCommandJournal) {
            VnextSharedPreferencesCommandJournal durable = (VnextSharedPreferencesCommandJournal) journal;
            // Unfinished journal entries are recovered before the health check. An unhealthy
            // durable journal makes construction throw, so an active shadow never runs without its
            // journal.
            durable.recoverUnfinished();
            if (!durable.isHealthy()) throw new IllegalStateException("vNext command journal unavailable");
        }
        // Passed to the runtime so that its episode numbering can continue after the persisted
        // episodes; the in-memory journal starts from 0.
        long maxJournalEpisode = journal instanceof VnextSharedPreferencesCommandJournal
                ? ((VnextSharedPreferencesCommandJournal) journal).maxEpisodeId() : 0L;
        // Settings are read raw here, without the master pause; only refreshConfiguration forces
        // auto unlock and lock off while paused.
        runtime = new VnextAutomationRuntime(
                vin, bindingId, 0L,
                storageManager.getUnlockRssi(), storageManager.getLockRssi(),
                storageManager.isAudioBtConfigured(),
                storageManager.isAutoUnlockOnApproach(),
                storageManager.isAutoLockOnDeparture(),
                maxJournalEpisode,
                journal,
                commandSink == null ? attempt -> { } : commandSink);
        // Each attempt the durable journal reports with an unknown effect is passed to
        // blockAutomaticRetry before any event reaches the runtime.
        if (journal instanceof VnextSharedPreferencesCommandJournal) {
            for (VnextCommandAttempt attempt : ((VnextSharedPreferencesCommandJournal) journal)
                    .unknownEffectAttempts()) {
                runtime.blockAutomaticRetry(attempt);
            }
        }
    }

    /**
     * Every on* method follows the same split: the runtime handler in active mode, otherwise
     * preview with an event kind, a boolean, an int and an optional truth.
     */
    public VnextAutomationReducer.Result onProximity(boolean near, long nowMs) {
        return active ? runtime.onProximity(near, nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.PROXIMITY, near, 0, null, nowMs);
    }

    public VnextAutomationReducer.Result onRssi(int rssi, boolean weakening, long nowMs) {
        // In preview, the weakening flag fills the boolean slot and the RSSI value fills the int
        // slot.
        return active ? runtime.onRssi(rssi, weakening, nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.RSSI, weakening, rssi, null, nowMs);
    }

    public VnextAutomationReducer.Result onFarConfirmed(long nowMs) {
        // The preview boolean is fixed at true, the opposite of onFarCollapsed.
        return active ? runtime.onFarConfirmed(nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.FAR_CONFIRMED, true, 0, null, nowMs);
    }

    /** Reports that a confirmed FAR state collapsed again. */
    public VnextAutomationReducer.Result onFarCollapsed(long nowMs) {
        return active ? runtime.onFarCollapsed(nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.FAR_COLLAPSED, false, 0, null, nowMs);
    }

    public VnextAutomationReducer.Result onStep(boolean rssiStepClose, long nowMs) {
        return active ? runtime.onStep(rssiStepClose, nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.STEP, rssiStepClose, 0, null, nowMs);
    }

    public VnextAutomationReducer.Result onApproachConfirmed(long nowMs) {
        return active ? runtime.onApproachConfirmed(nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.APPROACH_CONFIRMED, true, 0, null, nowMs);
    }

    public VnextAutomationReducer.Result onBleLost(boolean lost, long nowMs) {
        // This overload always previews with 0 in the int slot, the same as passing strongNearLoss
        // false to the three-argument form.
        return active ? runtime.onBleLost(lost, nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.BLE_LOST, lost, 0, null, nowMs);
    }

    /** BLE-loss variant that also tells whether the loss happened at a strong near signal. */
    public VnextAutomationReducer.Result onBleLost(boolean lost, boolean strongNearLoss, long nowMs) {
        // strongNearLoss is encoded as 1 or 0 in the preview's int slot.
        return active ? runtime.onBleLost(lost, strongNearLoss, nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.BLE_LOST, lost,
                        strongNearLoss ? 1 : 0, null, nowMs);
    }

    public VnextAutomationReducer.Result onBleReacquired(long nowMs) {
        // Reacquisition has its own preview method instead of an event kind.
        return active ? runtime.onBleReacquired(nowMs)
                : runtime.previewBleReacquired(nowMs);
    }

    public boolean markRejected(VnextCommandAttempt attempt, long nowMs, int rejectCode) {
        // Rejections are recorded only in active mode; preview mode reports false without calling
        // the runtime.
        if (!active || runtime == null) return false;
        return runtime.markRejected(attempt, nowMs, rejectCode);
    }

    /** Supplies the latest transport snapshot to the runtime. */
    public void setTransportPreflight(VnextAutomationEngine.TransportPreflight preflight) {
        // Unlike most methods here, this applies in both modes.
        if (runtime != null) runtime.setTransportPreflight(preflight);
    }

    /**
     * Rechecks VIN, Watch VIN, BLE MAC and BLE key against the binding this
     * shadow was created with. The result is cached for one second; a failing
     * lookup counts as still current.
     */
    public boolean bindingStillCurrent(long nowMs) {
        // Without a VIN at construction there is nothing to compare, so the binding always counts
        // as current.
        if (vin == null || vin.isEmpty()) return true;
        // Example: after a check at 10_000, a call at 10_400 returns the cached result, a call at
        // 11_000 reads storage again, and a call at 9_000 (clock behind the cache) also reads
        // storage again.
        if (bindingCheckAtMs != 0L && nowMs >= bindingCheckAtMs
                && nowMs - bindingCheckAtMs < BINDING_CHECK_THROTTLE_MS) return bindingCheckResult;
        boolean current;
        try {
            String currentVin = clean(storageManager.resolveCommandVin());
            // Both the VIN and the full binding id must match; a changed Watch VIN, BLE MAC or key
            // number fails the check even when the VIN is the same.
            current = vin.equals(currentVin)
                    && bindingId != null && bindingId.equals(buildBindingId(storageManager, currentVin));
        } catch (RuntimeException ignored) {
            // A storage lookup that throws is treated as current and is cached like a normal
            // answer.
            current = true;
        }
        // The result is cached for the next call even when it came from the exception path.
        bindingCheckResult = current;
        bindingCheckAtMs = nowMs;
        return current;
    }

    public VnextAutomationReducer.Result onAudioBt(boolean audioConnected, long nowMs) {
        return active ? runtime.onAudioBt(audioConnected, nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.AUDIO_BT, audioConnected, 0, null, nowMs);
    }

    public VnextAutomationReducer.Result onGatt(boolean connected, long nowMs) {
        return active ? runtime.onGatt(connected, nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.GATT, connected, 0, null, nowMs);
    }

    public VnextAutomationReducer.Result onVehicleStatus(VehicleStatus status, long nowMs) {
        // A null status is rejected with TRUTH_MISSING and no state change; otherwise the status's
        // own lock knowledge decides whether CLOSED doors are trusted.
        if (status == null) return VnextAutomationReducer.Result.withoutMutation(
                runtime.state(), VnextDecision.reject("TRUTH_MISSING"));
        return onVehicleStatus(status, nowMs, status.isLockKnown());
    }

    /**
     * Overload where the caller states whether the lock state is known; CLOSED
     * door readings are only trusted when it is.
     */
    synchronized VnextAutomationReducer.Result onVehicleStatus(
            VehicleStatus status, long nowMs, boolean knownClosedDoor) {
        if (status == null) return VnextAutomationReducer.Result.withoutMutation(
                runtime.state(), VnextDecision.reject("TRUTH_MISSING"));
        // toTruth runs in both branches, so opening latches are persisted and the latch listener
        // can fire even when the result is only a preview.
        return active ? runtime.onVehicleTruth(toTruth(status, nowMs, knownClosedDoor), nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.VEHICLE_TRUTH, false, 0,
                        toTruth(status, nowMs, knownClosedDoor), nowMs);
    }

    /** Applies an HVAC observation when active; otherwise holds. */
    public VnextAutomationReducer.Result onHvacObserved(VnextVehicleTruth.HvacState state, long nowMs) {
        // HVAC observations have no preview path; preview mode always answers with a hold and
        // leaves the state unchanged.
        return active ? runtime.onHvacObserved(state, nowMs)
                : VnextAutomationReducer.Result.withoutMutation(runtime.state(),
                        VnextDecision.hold("HVAC_OBSERVATION_SHADOW_ONLY"));
    }

    /** Applies an HVAC readback when active; otherwise holds. */
    public VnextAutomationReducer.Result onHvacReadback(
            VnextVehicleTruth.HvacState observed, long readbackMs, long nowMs) {
        return active ? runtime.onHvacReadback(observed, readbackMs, nowMs)
                : VnextAutomationReducer.Result.withoutMutation(runtime.state(),
                        VnextDecision.hold("HVAC_OBSERVATION_SHADOW_ONLY"));
    }

    /**
     * Applies a vehicle status readback. A missing readback time falls back to
     * the current time for the truth timestamps.
     */
    public VnextAutomationReducer.Result onVehicleReadbackStatus(
            VehicleStatus status, long readbackMs, long nowMs) {
        if (status == null) return VnextAutomationReducer.Result.withoutMutation(
                runtime.state(), VnextDecision.reject("TRUTH_MISSING"));
        // Example: with readbackMs 0 the truth is stamped with nowMs, but the active runtime still
        // receives the original 0 as the readback time.
        long effectiveReadbackMs = readbackMs > 0L ? readbackMs : nowMs;
        return active ? runtime.onVehicleReadback(toTruth(status, effectiveReadbackMs), readbackMs, nowMs)
                : runtime.preview(VnextAutomationReducer.EventKind.VEHICLE_TRUTH, false, 0,
                        toTruth(status, effectiveReadbackMs), nowMs);
    }

    public VnextAutomationReducer.Result submitManual(
            VnextControlIntent.Kind kind, VnextControlIntent.Origin origin, long nowMs) {
        // Manual commands reach the runtime in both modes; in preview mode the runtime holds a
        // sink that drops the attempt.
        return runtime.submitManual(kind, origin, nowMs);
    }

    public VnextAutomationReducer.Result submitAutomaticClimateOn(long nowMs) {
        return runtime.submitAutomaticClimateOn(nowMs);
    }

    /** Confirms an attempt's effect from a vehicle status snapshot. */
    public VnextAutomationReducer.Result confirmEffectFromVehicleStatus(
            VnextCommandAttempt attempt, VehicleStatus status, long nowMs) {
        if (attempt == null || status == null) return VnextAutomationReducer.Result.withoutMutation(
                runtime.state(), VnextDecision.hold("EFFECT_READBACK_REQUIRED"));
        // The truth comes from toTruth, so this confirmation also updates the opening latches.
        return runtime.confirmEffect(attempt, toTruth(status, nowMs), nowMs);
    }

    /** Confirms a lock/unlock only from a BLE lock-state report. */
    public VnextAutomationReducer.Result confirmDoorEffectFromBle(
            VnextCommandAttempt attempt, boolean unlocked, long nowMs) {
        // Only LOCK and UNLOCK attempts can be confirmed from BLE; any other kind, or a null
        // attempt, gets a hold.
        if (attempt == null || (attempt.kind != VnextControlIntent.Kind.LOCK
                && attempt.kind != VnextControlIntent.Kind.UNLOCK)) {
            return VnextAutomationReducer.Result.withoutMutation(runtime.state(),
                    VnextDecision.hold("BLE_DOOR_EFFECT_REQUIRED"));
        }
        VnextVehicleTruth.LockState lock = unlocked ? VnextVehicleTruth.LockState.UNLOCKED
                : VnextVehicleTruth.LockState.LOCKED;
        // Only the lock axis carries data, from GATT with confidence 100 and the default freshness
        // window; the other six axes are empty. The truth is bound to this shadow's VIN and
        // binding id.
        VnextVehicleTruth truth = new VnextVehicleTruth(
                new VnextTruthAxis<>(lock, VnextObservationSource.GATT, nowMs, DEFAULT_TRUTH_FRESH_MS, 100),
                unknownAxis(VnextVehicleTruth.MotionState.UNKNOWN),
                unknownAxis(VnextVehicleTruth.PowerState.UNKNOWN),
                unknownAxis(VnextVehicleTruth.HvacState.UNKNOWN),
                unknownAxis(VnextVehicleTruth.DoorState.UNKNOWN),
                unknownAxis(VnextVehicleTruth.DoorState.UNKNOWN),
                unknownAxis(VnextVehicleTruth.DoorState.UNKNOWN)).forBinding(vin, bindingId);
        return runtime.confirmEffect(attempt, truth, nowMs);
    }

    private <T> VnextTruthAxis<T> unknownAxis(T value) {
        // Every axis built here has no value, timestamp -1, zero max age and zero confidence,
        // whatever value is passed.
        return new VnextTruthAxis<>(null, VnextObservationSource.GATT, -1L, 0L, 0);
    }

    /** Marks a queued hardware command as sent. */
    public boolean markSent(VnextCommandAttempt attempt) {
        // This and the lifecycle methods below delegate to the runtime in both modes; unlike
        // markRejected, none of them checks the active flag.
        return runtime.markSent(attempt);
    }

    /** Resolves a reserved attempt that never left for the transport. */
    public boolean cancelBeforeTransport(VnextCommandAttempt attempt, long nowMs) {
        // Resolves an attempt that was reserved but never handed to the transport.
        return runtime.cancelBeforeTransport(attempt, nowMs);
    }

    public boolean markDeliveryAcked(VnextCommandAttempt attempt) {
        return runtime.markDeliveryAcked(attempt);
    }

    public boolean markDeliveryFailed(VnextCommandAttempt attempt, long nowMs) {
        return runtime.markDeliveryFailed(attempt, nowMs);
    }

    public boolean markEffectUnknown(VnextCommandAttempt attempt, long nowMs) {
        return runtime.markEffectUnknown(attempt, nowMs);
    }

    public void blockAutomaticRetry(VnextCommandAttempt attempt) {
        runtime.blockAutomaticRetry(attempt);
    }

    public void blockAutomaticRetry(VnextCommandAttempt attempt, long nowMs, String fenceCode) {
        runtime.blockAutomaticRetry(attempt, nowMs, fenceCode);
    }

    /**
     * Returns the fence events the runtime has collected since the last drain.
     */
    public List<String> drainFenceEvents() { return runtime.drainFenceEvents(); }

    public VnextAutomationReducer.State state() { return runtime.state(); }

    /**
     * bindingId always contains '|' separators and so is never empty; in practice this depends
     * only on the VIN.
     */
    public boolean isBound() { return !vin.isEmpty() && !bindingId.isEmpty(); }

    /** Whether the attempt was minted for the current VIN/BLE/Watch binding. */
    public boolean matchesCurrentBinding(VnextCommandAttempt attempt) {
        if (attempt == null) return false;
        // Storage is read on each call. An empty current VIN never matches, which is the opposite
        // of bindingMatchesCurrent.
        String currentVin = clean(storageManager.resolveCommandVin());
        return !currentVin.isEmpty() && currentVin.equals(attempt.vin)
                && buildBindingId(storageManager, currentVin).equals(attempt.bindingId);
    }

    /**
     * Rechecks VIN, Watch VIN, BLE MAC and BLE key against the binding; an
     * empty current VIN counts as a match.
     */
    public boolean bindingMatchesCurrent() {
        String currentVin = clean(storageManager.resolveCommandVin());
        if (currentVin.isEmpty()) return true;
        // Only the binding id is compared; since it starts with the VIN, a VIN change also fails
        // here.
        return bindingId.equals(buildBindingId(storageManager, currentVin));
    }

    /** Pushes the current settings to the runtime; master pause disables auto unlock and lock. */
    public void refreshConfiguration() {
        // While master pause is on, auto unlock and auto lock go to the runtime as false; the RSSI
        // thresholds and audio setting are passed unchanged.
        boolean paused = storageManager.isMasterPaused();
        runtime.updateConfiguration(
                storageManager.getUnlockRssi(), storageManager.getLockRssi(),
                storageManager.isAudioBtConfigured(),
                paused ? false : storageManager.isAutoUnlockOnApproach(),
                paused ? false : storageManager.isAutoLockOnDeparture());
    }

    /** Milliseconds since the ledger's near edge, or -1 when not near or no valid edge. */
    public long msSinceNearEdge(long nowMs) {
        VnextObservationLedger ledger = runtime.state().ledger;
        // Returns -1 when there is no ledger, the ledger is not near, the near edge has no
        // positive timestamp, or the clock is behind the edge. Example: near since 5_000 and now
        // 7_500 gives 2_500.
        if (ledger == null || !ledger.near || ledger.nearSinceMs <= 0L || nowMs < ledger.nearSinceMs) return -1L;
        return nowMs - ledger.nearSinceMs;
    }

    /**
     * Feeds early door openings as a status frame without speed. Only OPEN
     * readings are applied; everything else becomes UNKNOWN.
     */
    public VnextAutomationReducer.Result onRestEarlyDoorOpen(
            VehicleStatus.DoorOpenState cabin, VehicleStatus.DoorOpenState trunk,
            VehicleStatus.DoorOpenState hood, long nowMs) {
        VehicleStatus f = new VehicleStatus();
        // With no speed, the motion axis is UNKNOWN, so the frame says nothing about driving.
        f.setSpeedPresent(false);
        f.setCabinDoorOpen(cabin == VehicleStatus.DoorOpenState.OPEN
                ? VehicleStatus.DoorOpenState.OPEN : VehicleStatus.DoorOpenState.UNKNOWN);
        f.setTrunkOpen(trunk == VehicleStatus.DoorOpenState.OPEN
                ? VehicleStatus.DoorOpenState.OPEN : VehicleStatus.DoorOpenState.UNKNOWN);
        f.setHoodOpen(hood == VehicleStatus.DoorOpenState.OPEN
                ? VehicleStatus.DoorOpenState.OPEN : VehicleStatus.DoorOpenState.UNKNOWN);
        LogManager.log("AutoLockService", "OBS|OPENING|REST_EARLY_OPEN"
                + "|cabin=" + f.getCabinDoorOpen()
                + "|trunk=" + f.getTrunkOpen() + "|hood=" + f.getHoodOpen());
        // lockKnown is passed as false, but the frame holds only OPEN or UNKNOWN, so nothing is
        // demoted; an OPEN here arms that axis's latch.
        return onVehicleStatus(f, nowMs, false);
    }

    /** Door bits from a lock acknowledgement; clear bits count as CLOSED. */
    public VnextAutomationReducer.Result onBleLockAckDoorBits(int bits, long nowMs) {
        return onBleDoorBits(bits, nowMs, "LOCK_ACK", false);
    }

    /** Door bits from a subscription notification; only set bits are applied. */
    public VnextAutomationReducer.Result onBleSubscriptionDoorBits(int bits, long nowMs) {
        return onBleDoorBits(bits, nowMs, "SUB", true);
    }

    /** Door bits from the given source; only set bits are applied. */
    public VnextAutomationReducer.Result onBleDoorBits(int bits, long nowMs,
                                                       String source) {
        return onBleDoorBits(bits, nowMs, source, true);
    }

    /**
     * Cabin doors are bits 0-3, the trunk is bit 4. With openOnly a clear
     * bit means UNKNOWN, otherwise CLOSED.
     */
    private VnextAutomationReducer.Result onBleDoorBits(int bits, long nowMs,
                                                        String source, boolean openOnly) {
        // Example: bits 0x12 sets bit 1 (a cabin door) and bit 4 (the trunk), so both read OPEN.
        // With bits 0x00, both are UNKNOWN when openOnly is set and CLOSED otherwise.
        boolean cab = (bits & 0x0F) != 0;
        // Bits 0x0F are all cabin doors, bit 0x10 is the trunk; the hood is never set and stays
        // UNKNOWN.
        boolean trunk = (bits & 0x10) != 0;
        VehicleStatus f = new VehicleStatus();
        f.setSpeedPresent(false);
        f.setCabinDoorOpen(cab ? VehicleStatus.DoorOpenState.OPEN
                : openOnly ? VehicleStatus.DoorOpenState.UNKNOWN
                : VehicleStatus.DoorOpenState.CLOSED);
        f.setTrunkOpen(trunk ? VehicleStatus.DoorOpenState.OPEN
                : openOnly ? VehicleStatus.DoorOpenState.UNKNOWN
                : VehicleStatus.DoorOpenState.CLOSED);
        // The logged value is masked to the low six bits, so higher bits in the input do not
        // appear in the log.
        LogManager.log("AutoLockService", "OBS|OPENING|BLE_BITS_APPLIED"
                + "|src=" + (source != null ? source : "?")
                + "|bits=0x" + Integer.toHexString(bits & 0x3F)
                + "|openOnly=" + openOnly
                + "|cabin=" + (cab ? "OPEN" : openOnly ? "?" : "CLOSED")
                + "|trunk=" + (trunk ? "OPEN" : openOnly ? "?" : "CLOSED"));
        // lockKnown is true, so a CLOSED from a lock acknowledgement is trusted and can clear the
        // cabin or trunk latch.
        return onVehicleStatus(f, nowMs, true);
    }

    /** Records the trunk as open after a trunk-open command. */
    public VnextAutomationReducer.Result onTrunkOpenCommanded(long nowMs) {
        // Only the trunk is set; the two-argument onVehicleStatus takes lock knowledge from this
        // fresh status.
        VehicleStatus f = new VehicleStatus();
        f.setSpeedPresent(false);
        f.setTrunkOpen(VehicleStatus.DoorOpenState.OPEN);
        LogManager.log("AutoLockService", "OBS|OPENING|BLE_BITS_APPLIED"
                + "|src=TRUNK_CMD|bits=0x10|cabin=UNKNOWN|trunk=OPEN");
        return onVehicleStatus(f, nowMs);
    }

    /** Latest authoritative door timestamp per latch axis; older CLOSED frames cannot clear a latch. */
    private final long[] latchSeenMs = new long[3];

    /**
     * Callback for the moment when the opening latches, set before a frame, are all clear after
     * it.
     */
    public interface LatchListener {
        /** Called when all opening latches have been cleared. */
        void onAllOpeningLatchesCleared(VehicleStatus status, long nowMs);
    }

    /**
     * Volatile so a listener set on one thread is seen by toTruth on another.
     */
    private volatile LatchListener latchListener;

    public void setLatchListener(LatchListener listener) {
        this.latchListener = listener;
    }

    /**
     * Updates the persisted opening latch of one axis: OPEN arms it, a
     * non-stale CLOSED clears it, UNKNOWN leaves it alone. Returns the latch
     * time, or 0 when not latched.
     */
    private synchronized long applyOpeningLatch(int axis, VnextVehicleTruth.DoorState doorState, long nowMs) {
        // Without storage there is no latch, so every axis reads as unlatched.
        if (storageManager == null) return 0;
        String name = LATCH_AXIS_NAMES[axis];
        long latchedAtMs = storageManager.getOpeningLatchMs(name);
        // UNKNOWN neither arms nor clears the latch, and it does not advance latchSeenMs.
        if (doorState == VnextVehicleTruth.DoorState.UNKNOWN) {
            return latchedAtMs;
        }
        if (doorState == VnextVehicleTruth.DoorState.OPEN) {
            // A stale OPEN still arms an empty latch, but it never moves latchSeenMs backwards.
            // Example: latchSeenMs 20_000 and OPEN at 19_000 arms the latch at 19_000 and logs
            // behindMs 1000.
            boolean stale = nowMs < latchSeenMs[axis];
            if (!stale) latchSeenMs[axis] = nowMs;
            if (latchedAtMs == 0L) {
                // The arm time is persisted, so the latch survives a new shadow instance until a
                // CLOSED clears it.
                storageManager.setOpeningLatchMs(name, nowMs);
                latchedAtMs = nowMs;
                LogManager.log("AutoLockService", "OBS|OPENING|LATCH_ARM"
                        + "|axis=" + name + "|reason=AUTHORITATIVE_OPEN"
                        + "|stale=" + stale
                        + (stale ? "|behindMs=" + (latchSeenMs[axis] - nowMs) : ""));
            }
            return latchedAtMs;
        }
        // CLOSED
        if (nowMs < latchSeenMs[axis]) {
            // A CLOSED older than the last authoritative reading leaves the latch unchanged.
            // Example: latchSeenMs 20_000 and CLOSED at 19_500 logs behindMs 500.
            LogManager.log("AutoLockService", "OBS|OPENING|LATCH_STALE_IGNORED"
                    + "|axis=" + name + "|state=" + doorState
                    + "|behindMs=" + (latchSeenMs[axis] - nowMs)
                    + "|latched=" + (latchedAtMs != 0L));
            return latchedAtMs;
        }
        // A CLOSED with a timestamp equal to latchSeenMs still counts as current and clears the
        // latch.
        latchSeenMs[axis] = nowMs;
        if (latchedAtMs != 0L) {
            storageManager.setOpeningLatchMs(name, 0L);
            LogManager.log("AutoLockService", "OBS|OPENING|LATCH_CLEAR"
                    + "|axis=" + name + "|by=AUTHORITATIVE_CLOSED"
                    + "|heldMs=" + (nowMs - latchedAtMs));
        }
        // 0 tells toTruth that the axis is not latched, so the frame's own reading is used.
        return 0L;
    }

    synchronized VnextVehicleTruth toTruth(VehicleStatus s, long nowMs) {
        // Uses the status's own lock knowledge to decide whether CLOSED door readings are trusted.
        return toTruth(s, nowMs, s.isLockKnown());
    }

    /** Builds the vehicle truth; CLOSED door readings count only when lockKnown is true. */
    synchronized VnextVehicleTruth toTruth(VehicleStatus s, long nowMs, boolean lockKnown) {
        // Any lock state other than LOCKED or UNLOCKED becomes UNKNOWN, which lockAxis turns into
        // an empty axis.
        VnextVehicleTruth.LockState lock = switch (s.getLockState()) {
            case LOCKED -> VnextVehicleTruth.LockState.LOCKED;
            case UNLOCKED -> VnextVehicleTruth.LockState.UNLOCKED;
            default -> VnextVehicleTruth.LockState.UNKNOWN;
        };

        // A present speed of 0 or below counts as STOPPED; only a positive speed is MOVING.
        VnextVehicleTruth.MotionState motion =
                !s.isSpeedPresent() ? VnextVehicleTruth.MotionState.UNKNOWN
                        : s.getSpeed() > 0 ? VnextVehicleTruth.MotionState.MOVING
                        : VnextVehicleTruth.MotionState.STOPPED;

        // Only gear values 3 and 1 are mapped; every other value gives UNKNOWN power.
        VnextVehicleTruth.PowerState power =
                s.getPowerGear() == 3 ? VnextVehicleTruth.PowerState.ON
                        : s.getPowerGear() == 1 ? VnextVehicleTruth.PowerState.OFF
                        : VnextVehicleTruth.PowerState.UNKNOWN;
        VnextVehicleTruth.HvacState hvac =
                !s.hasClimateInfo() ? VnextVehicleTruth.HvacState.UNKNOWN
                        : s.isClimateOn() ? VnextVehicleTruth.HvacState.ON : VnextVehicleTruth.HvacState.OFF;
        // Without a known lock state, CLOSED door readings are demoted to UNKNOWN.
        VnextVehicleTruth.DoorState any = doorStateTrusted(s.getAnyDoorOpen(), lockKnown);
        VnextVehicleTruth.DoorState trunk = doorStateTrusted(s.getTrunkOpen(), lockKnown);
        VnextVehicleTruth.DoorState cabin = doorStateTrusted(s.getCabinDoorOpen(), lockKnown);
        VnextVehicleTruth.DoorState hood = doorStateTrusted(s.getHoodOpen(), lockKnown);
        // Only logging; the demotion itself already happened in doorStateTrusted.
        if (!lockKnown && (s.getAnyDoorOpen() == VehicleStatus.DoorOpenState.CLOSED
                || s.getTrunkOpen() == VehicleStatus.DoorOpenState.CLOSED
                || s.getCabinDoorOpen() == VehicleStatus.DoorOpenState.CLOSED
                || s.getHoodOpen() == VehicleStatus.DoorOpenState.CLOSED)) {
            LogManager.log("AutoLockService", "OBS|OPENING|DEMOTE_CLOSED"
                    + "|reason=lock-unknown"
                    + "|any=" + s.getAnyDoorOpen() + "|cabin=" + s.getCabinDoorOpen()
                    + "|trunk=" + s.getTrunkOpen() + "|hood=" + s.getHoodOpen());
        }
        // Latch presence is read before this frame updates any axis, so the listener fires only on
        // a change from at least one latch to none.
        boolean openingLatched = false;
        if (storageManager != null) {
            for (String latchName : LATCH_AXIS_NAMES) {
                if (storageManager.getOpeningLatchMs(latchName) != 0L) {
                    openingLatched = true;
                    break;
                }
            }
        }
        // Each call may write storage; the three results decide below whether an axis reports a
        // latched OPEN.
        long cabinLatchMs = applyOpeningLatch(AXIS_CABIN, cabin, nowMs);
        long trunkLatchMs = applyOpeningLatch(AXIS_TRUNK, trunk, nowMs);
        long hoodLatchMs = applyOpeningLatch(AXIS_HOOD, hood, nowMs);
        // Notify once when a previously latched state has cleared on every axis.
        if (openingLatched && cabinLatchMs == 0L && trunkLatchMs == 0L && hoodLatchMs == 0L
                && latchListener != null) {
            // The listener runs on the caller's thread inside this synchronized method; any
            // Throwable it throws is swallowed.
            try {
                latchListener.onAllOpeningLatchesCleared(s, nowMs);
            } catch (Throwable ignored) {
                // Listener failure must not block the reducer.
            }
        }

        // A cabin reading of UNKNOWN falls back to the any-door reading, and so does the hood, but
        // the trunk does not. Example: cabin UNKNOWN and any OPEN give an OPEN cabin axis kept for
        // 60 s.
        VnextVehicleTruth.DoorState absentFill = cabin == VnextVehicleTruth.DoorState.UNKNOWN ? any : cabin;
        VnextVehicleTruth.DoorState trunkAbsentFill = trunk;
        VnextVehicleTruth.DoorState hoodAbsentFill = hood != VnextVehicleTruth.DoorState.UNKNOWN ? hood : any;

        // A latched axis ignores the frame and reports OPEN that never ages out; the result is
        // bound to this shadow's VIN and binding id.
        return new VnextVehicleTruth(
                lockAxis(lock, nowMs),
                axis(motion, nowMs),
                axis(power, nowMs),
                axis(hvac, nowMs),
                cabinLatchMs != 0L ? latchedOpenAxis(nowMs) : doorAxis(absentFill, nowMs),
                trunkLatchMs != 0L ? latchedOpenAxis(nowMs) : shortAxis(trunkAbsentFill, nowMs),
                hoodLatchMs != 0L ? latchedOpenAxis(nowMs) : shortAxis(hoodAbsentFill, nowMs)
        ).forBinding(vin, bindingId);
    }

    private VnextTruthAxis<VnextVehicleTruth.DoorState> latchedOpenAxis(long nowMs) {
        // Long.MAX_VALUE max age keeps the latched OPEN valid until a CLOSED clears the latch.
        return new VnextTruthAxis<>(VnextVehicleTruth.DoorState.OPEN,
                VnextObservationSource.VEHICLE_STATUS, nowMs, Long.MAX_VALUE, 100);
    }

    /** OPEN is kept for the longer door-open memory; CLOSED only for the default freshness window. */
    private VnextTruthAxis<VnextVehicleTruth.DoorState> doorAxis(
            VnextVehicleTruth.DoorState state, long nowMs) {
        // UNKNOWN or null gives an empty SYSTEM axis with no value, timestamp -1 and zero
        // confidence.
        if (state == null || state == VnextVehicleTruth.DoorState.UNKNOWN) {
            return new VnextTruthAxis<>(null, VnextObservationSource.SYSTEM, -1L, 0L, 0);
        }
        long maxAge = state == VnextVehicleTruth.DoorState.OPEN
                ? DOOR_OPEN_MEMORY_MS
                : DEFAULT_TRUTH_FRESH_MS;
        return new VnextTruthAxis<>(state, VnextObservationSource.VEHICLE_STATUS, nowMs, maxAge, 100);
    }

    private VnextTruthAxis<VnextVehicleTruth.LockState> lockAxis(
            VnextVehicleTruth.LockState state, long nowMs) {
        // LOCKED is remembered for LOCKED_MEMORY_MS, UNLOCKED only for the default window, and
        // UNKNOWN gives an empty axis.
        if (state == null || state == VnextVehicleTruth.LockState.UNKNOWN) {
            return new VnextTruthAxis<>(null, VnextObservationSource.SYSTEM, -1L, 0L, 0);
        }
        long maxAge = state == VnextVehicleTruth.LockState.LOCKED
                ? LOCKED_MEMORY_MS
                : DEFAULT_TRUTH_FRESH_MS;
        return new VnextTruthAxis<>(state, VnextObservationSource.VEHICLE_STATUS, nowMs, maxAge, 100);
    }

    /** Door axis kept only for the default freshness window. */
    private VnextTruthAxis<VnextVehicleTruth.DoorState> shortAxis(
            VnextVehicleTruth.DoorState state, long nowMs) {
        // Used for the trunk and hood, whose OPEN and CLOSED readings both expire after the
        // default window unless latched.
        if (state == null || state == VnextVehicleTruth.DoorState.UNKNOWN) {
            return new VnextTruthAxis<>(null, VnextObservationSource.SYSTEM, -1L, 0L, 0);
        }
        return new VnextTruthAxis<>(
                state, VnextObservationSource.VEHICLE_STATUS, nowMs, DEFAULT_TRUTH_FRESH_MS, 100);
    }

    private static VnextVehicleTruth.DoorState doorStateOf(VehicleStatus.DoorOpenState d) {
        // Anything other than CLOSED or OPEN, including null, maps to UNKNOWN.
        if (d == VehicleStatus.DoorOpenState.CLOSED) return VnextVehicleTruth.DoorState.CLOSED;
        if (d == VehicleStatus.DoorOpenState.OPEN) return VnextVehicleTruth.DoorState.OPEN;
        return VnextVehicleTruth.DoorState.UNKNOWN;
    }

    /** CLOSED counts only when the lock state is known. */
    static VnextVehicleTruth.DoorState doorStateTrusted(VehicleStatus.DoorOpenState d, boolean lockKnown) {
        // Example: CLOSED with lockKnown false gives UNKNOWN, while OPEN stays OPEN whatever
        // lockKnown is.
        VnextVehicleTruth.DoorState state = doorStateOf(d);
        if (!lockKnown && state == VnextVehicleTruth.DoorState.CLOSED) {
            return VnextVehicleTruth.DoorState.UNKNOWN;
        }
        return state;
    }

    private <T> VnextTruthAxis<T> axis(T value, long nowMs) {
        // Any enum constant named UNKNOWN, whatever its type, becomes an empty axis, as does null.
        if (value == null || (value instanceof Enum<?> e && "UNKNOWN".equals(e.name()))) {
            return new VnextTruthAxis<>(null, VnextObservationSource.SYSTEM, -1L, 0L, 0);
        }
        return new VnextTruthAxis<>(
                value,
                VnextObservationSource.VEHICLE_STATUS,
                nowMs,
                DEFAULT_TRUTH_FRESH_MS,
                value == null ? 0 : 100
        );
    }

    private static String buildBindingId(StorageManager storageManager, String vin) {
        // The id has the form vin|watchVin|mac|keyNo; the Watch VIN and MAC are trimmed, and the
        // key number is appended as it is. Example: VIN "ABC", no Watch VIN, MAC " 11:22 " and key
        // 2 give "ABC||11:22|2".
        return vin + '|' + clean(storageManager.getWatchVin()) + '|'
                + clean(storageManager.getBleMacAddress()) + '|' + storageManager.getBleKeyNo();
    }

    private static String clean(String value) {
        // Turns null into an empty string and trims whitespace, so the comparisons above never see
        // null.
        return value == null ? "" : value.trim();
    }
}
