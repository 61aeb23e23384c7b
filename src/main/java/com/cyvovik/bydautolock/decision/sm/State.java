/*
 * Holds one immutable snapshot of the auto-lock decision machine, where every field is final and
 * set once in the private constructor from a Builder. A caller changes state by calling
 * toBuilder(), overriding the few fields that change and calling build(), which leaves the old
 * snapshot untouched. The query methods (regime, lensActive, appMayAutoOff, driveVetoActive,
 * inCooldown) combine stored fields with a caller-supplied now, so one snapshot can answer
 * differently as time passes without being changed. Defaults live only in the Builder's field
 * initializers, and initial() returns them. A new field has to be added in four places: the field,
 * the constructor, the Builder field with its copy line, and a setter.
 */
package com.cyvovik.bydautolock.decision.sm;

/**
 * One immutable data class holding the entire state of the machine: presence,
 * departure evidence, toggles, the command subsystem and settings. New states
 * are derived through {@link #toBuilder()}.
 */
public final class State {

    /**
     * Declarative regime: {@link #PARKED} when the engine is off,
     * {@link #AUTO_START} while the auto-start lens is active, otherwise
     * {@link #DRIVING}.
     */
    public enum Regime { PARKED, AUTO_START, DRIVING }

    /** The car's last known lock/unlock state. */
    public enum LockBelief { LOCKED, UNLOCKED, UNKNOWN }

    /** Kind of the current departure candidate. */
    public enum DepartureCandidateKind {
        /**
         * NONE is the Builder default, and the departureCandidateKind setter turns a null argument
         * into NONE, so a built State never carries a null candidate kind.
         */
        NONE, FAR_ONLY, OCCUPIED_STEPS, BLE_ABSENCE, CONFIRMED_DEPARTURE
    }

    /** Which command currently owns the in-flight slot. */
    public enum CmdDir { NONE, LOCK, UNLOCK, CLIMATE_ON, CLIMATE_OFF }

    // ---- presence ----
    public final boolean near;

    /** First-seen proximity seed guard. */
    public final boolean proximitySeeded;

    /** Time of the last near/far transition. */
    public final long lastNearTransitionMs;

    /** Boarding anchor time. */
    public final long boardingAnchorMs;

    /** Count of approach steps in the current episode. */
    public final int approachStepCount;

    // ---- episode ----
    /** An unlock already actuated this near-episode. */
    public final boolean unlockedThisEpisode;
    /** A lock already actuated this near-episode. */
    public final boolean lockedThisEpisode;
    /** Departure has been confirmed. */
    public final boolean departureConfirmed;
    /** A lock is pending confirmation. */
    public final boolean lockConfirmPending;
    /** Deadline of the far-confirm timer. */
    public final long farConfirmDeadlineMs;
    /** Whether {@link #farConfirmDeadlineMs} was armed from a BLE link loss. */
    public final boolean farBackstopFromBleLost;
    /** Current departure candidate. */
    public final DepartureCandidateKind departureCandidateKind;
    /** A lock after confirmed departure is pending. */
    public final boolean confirmedLockPending;
    /** A directional walk-away proof is present. */
    public final boolean directionalDepartureProof;

    /** Time of the last approach step. */
    public final long lastPhysicalStepMs;

    /** Approach-step count in the current window. */
    public final int lastPhysicalStepWindowCount;

    /** Whether the RSSI is currently weakening. */
    public final boolean lastRssiWeakening;

    /** When the current weakening run started. */
    public final long rssiWeakeningSinceMs;

    /** Most recent filtered RSSI. */
    public final int lastFilteredRssi;

    /** Time of the {@link #lastFilteredRssi} sample. */
    public final long lastRssiMs;

    /** Approach trough RSSI for the current episode. */
    public final int approachTroughRssi;

    /** Time of the {@link #approachTroughRssi} sample. */
    public final long approachTroughMs;

    /** Sticky drive veto. */
    public final boolean driveLatch;

    /** Time of the most recent positive speed. */
    public final long lastSpeedPositiveMs;

    /** When the current auto-start lens opened; 0 = closed. */
    public final long lensStartMs;

    /** User opt-in for auto-start; default false. */
    public final boolean autoStartEnabled;

    /** The BLE bond is registered. */
    public final boolean btRegistered;

    /** Auto-start climate-on is pending. */
    public final boolean autoStartClimateOnPending;

    /** Auto-unlock toggle (default true). */
    public final boolean autoUnlockOnApproach;

    /** Auto-lock toggle (default true). */
    public final boolean autoLockOnDeparture;

    // ---- toggle-off dwell ----
    /** End of the toggle-off cancel dwell. */
    public final long offCancelDeadlineMs;
    /** Whether the toggle-off notification has been posted. */
    public final boolean offPromptSent;
    /** When that notification was posted. */
    public final long offPromptMs;
    /** Whether the reminder fired. */
    public final boolean offReminderSent;
    /** Auto-unlock climate is pending. */
    public final boolean autoUnlockAcPending;
    /** Climate already fired this near-episode. */
    public final boolean acFiredThisEpisode;

    // ---- engine-off ----
    /** The user delegated start in this session. */
    public final boolean userDelegated;
    /** An engine-off was requested. */
    public final boolean engineOffRequested;

    // ---- command subsystem ----
    /** Last known lock state. */
    public final LockBelief lockBelief;
    /** When the current {@link #lockBelief} was established. */
    public final long lockBeliefMs;
    /** Climate power is on. */
    public final boolean climateOn;
    /** An audio Bluetooth route is connected. */
    public final boolean audioBtConnected;
    /** Audio-BT occupancy veto. */
    public final boolean audioBtOccupancyVeto;
    /** End of the cooldown; 0 = none. */
    public final long cooldownUntilMs;
    /** Automatic lock retries are blocked until this time. */
    public final long autoLockRetryBlockedUntilMs;
    /** A dispatched command whose outcome has not arrived. */
    public final boolean cmdInFlight;
    /** Direction of {@link #cmdInFlight}. */
    public final CmdDir cmdInFlightDir;
    /** Origin of the in-flight command. */
    public final Command.DoorOrigin cmdInFlightOrigin;
    /** Identity of the in-flight command. */
    public final long cmdInFlightGeneration;
    /** When {@link #cmdInFlight} started. */
    public final long cmdInFlightStartMs;
    /** When a lock outcome became unknown. */
    public final long lockOutcomeUnknownMs;
    /** Command failure ladder flag. */
    public final boolean cmdFailLadder;
    /** Most recent pending intent. */
    public final CmdDir pendingIntent;
    /** Origin of {@link #pendingIntent}. */
    public final Command.DoorOrigin pendingIntentOrigin;
    /** Direction of a context-cancelled command awaiting acknowledgement. */
    public final CmdDir contextCanceledAckDir;
    /** Identity for {@link #contextCanceledAckDir}. */
    public final long contextCanceledAckGeneration;
    /** Accepted command epoch. */
    public final long commandEpoch;
    /** When the command-derived belief was observed. */
    public final long lastCommandBeliefMs;

    // ---- per-episode RSSI thresholds ----
    public final int unlockRssi;
    /**
     * Builder defaults are -65 for unlockRssi and -80 for lockRssi. Nothing in this class checks
     * one against the other or bounds either one, so any int passed to the setter is stored as
     * given.
     */
    public final int lockRssi;

    // ---- settings ----
    public final boolean autoOffEnabled;
    /**
     * Defaults to 2000 and is stored without validation, so zero or a negative value passes
     * straight through to whatever reads it.
     */
    public final long dwellMs;
    /**
     * Defaults to 1500 and, like dwellMs, is never range-checked here.
     */
    public final long settleMs;

    /**
     * Private, so Builder.build() is the only way to create an instance. Each field is copied one
     * for one from the builder at this moment, so setter calls made on the same builder after
     * build() do not reach this snapshot.
     */
    private State(Builder builder) {
        this.near = builder.near;
        this.proximitySeeded = builder.proximitySeeded;
        this.lastNearTransitionMs = builder.lastNearTransitionMs;
        this.boardingAnchorMs = builder.boardingAnchorMs;
        this.approachStepCount = builder.approachStepCount;
        this.unlockedThisEpisode = builder.unlockedThisEpisode;
        this.lockedThisEpisode = builder.lockedThisEpisode;
        this.departureConfirmed = builder.departureConfirmed;
        this.lockConfirmPending = builder.lockConfirmPending;
        this.farConfirmDeadlineMs = builder.farConfirmDeadlineMs;
        this.farBackstopFromBleLost = builder.farBackstopFromBleLost;
        this.departureCandidateKind = builder.departureCandidateKind;
        this.confirmedLockPending = builder.confirmedLockPending;
        this.directionalDepartureProof = builder.directionalDepartureProof;
        this.lastPhysicalStepMs = builder.lastPhysicalStepMs;
        this.lastPhysicalStepWindowCount = builder.lastPhysicalStepWindowCount;
        this.lastRssiWeakening = builder.lastRssiWeakening;
        this.rssiWeakeningSinceMs = builder.rssiWeakeningSinceMs;
        this.lastFilteredRssi = builder.lastFilteredRssi;
        this.lastRssiMs = builder.lastRssiMs;
        this.approachTroughRssi = builder.approachTroughRssi;
        this.approachTroughMs = builder.approachTroughMs;
        this.driveLatch = builder.driveLatch;
        this.lastSpeedPositiveMs = builder.lastSpeedPositiveMs;
        this.lensStartMs = builder.lensStartMs;
        this.autoStartEnabled = builder.autoStartEnabled;
        this.btRegistered = builder.btRegistered;
        this.autoUnlockOnApproach = builder.autoUnlockOnApproach;
        this.autoLockOnDeparture = builder.autoLockOnDeparture;
        this.autoUnlockAcPending = builder.autoUnlockAcPending;
        this.acFiredThisEpisode = builder.acFiredThisEpisode;
        this.autoStartClimateOnPending = builder.autoStartClimateOnPending;
        this.offCancelDeadlineMs = builder.offCancelDeadlineMs;
        this.offPromptSent = builder.offPromptSent;
        this.offPromptMs = builder.offPromptMs;
        this.offReminderSent = builder.offReminderSent;
        this.userDelegated = builder.userDelegated;
        this.engineOffRequested = builder.engineOffRequested;
        this.lockBelief = builder.lockBelief;
        this.lockBeliefMs = builder.lockBeliefMs;
        this.climateOn = builder.climateOn;
        this.audioBtConnected = builder.audioBtConnected;
        this.audioBtOccupancyVeto = builder.audioBtOccupancyVeto;
        this.cooldownUntilMs = builder.cooldownUntilMs;
        this.autoLockRetryBlockedUntilMs = builder.autoLockRetryBlockedUntilMs;
        this.cmdInFlight = builder.cmdInFlight;
        this.cmdInFlightDir = builder.cmdInFlightDir;
        this.cmdInFlightOrigin = builder.cmdInFlightOrigin;
        this.cmdInFlightGeneration = builder.cmdInFlightGeneration;
        this.cmdInFlightStartMs = builder.cmdInFlightStartMs;
        this.lockOutcomeUnknownMs = builder.lockOutcomeUnknownMs;
        this.cmdFailLadder = builder.cmdFailLadder;
        this.pendingIntent = builder.pendingIntent;
        this.pendingIntentOrigin = builder.pendingIntentOrigin;
        this.contextCanceledAckDir = builder.contextCanceledAckDir;
        this.contextCanceledAckGeneration = builder.contextCanceledAckGeneration;
        this.commandEpoch = builder.commandEpoch;
        this.lastCommandBeliefMs = builder.lastCommandBeliefMs;
        this.unlockRssi = builder.unlockRssi;
        this.lockRssi = builder.lockRssi;
        this.autoOffEnabled = builder.autoOffEnabled;
        this.dwellMs = builder.dwellMs;
        this.settleMs = builder.settleMs;
    }

    /** True when either engine-on signal is known true. */
    public boolean engineOn() { return audioBtConnected || climateOn; }

    /** Auto-start lens: opened within the last 180 s and not drive-latched. */
    public boolean lensActive(long now) {
        // A zero lensStartMs means the lens is closed, so the first check keeps a zero start from
        // counting as open even when now is small. The window is half-open: with a start of 10000,
        // now equal to 10000 plus LENS_WINDOW_MS is already outside it. If now is earlier than
        // lensStartMs, the difference is negative and passes the window test. A set driveLatch
        // closes the lens whatever the times are.
        return lensStartMs > 0
                && now - lensStartMs < AutoLockStateMachine.LENS_WINDOW_MS
                && !driveLatch;
    }

    /**
     * The active declarative {@link Regime}.
     * PARKED = engine off; AUTO_START = engine on and lens active; DRIVING otherwise.
     */
    public Regime regime(long now) {
        // The engine check comes first, so a lens that is still open while both engine signals are
        // false still reports PARKED. With the engine on, a drive latch makes lensActive false,
        // which drops the regime to DRIVING.
        if (!engineOn()) return Regime.PARKED;
        if (lensActive(now)) return Regime.AUTO_START;
        return Regime.DRIVING;
    }

    /** The app may switch the engine off only while it is on, the lens is active and no drive latch is set. */
    public boolean appMayAutoOff(long now) {
        // lensActive already requires driveLatch to be false, so this is true in exactly the cases
        // where regime(now) returns AUTO_START.
        return engineOn() && lensActive(now) && !driveLatch;
    }

    /** Auto-start is available: enabled by the user and the BLE bond is registered. */
    public boolean autoStartGateOn() {
        // Reads only two stored flags and no time. autoStartEnabled defaults to false, so the gate
        // is off in initial() until the user turns it on.
        return autoStartEnabled && btRegistered;
    }

    /** Drive veto: a positive speed was seen within the last 30 s. */
    public boolean driveVetoActive(long now) {
        // A zero lastSpeedPositiveMs means no positive speed has been recorded and never vetoes.
        // The window is strict: with the last positive speed at 5000, the veto holds for any now
        // below 5000 plus DRIVE_VETO_MS and ends at that exact value. This reads only the
        // timestamp and not the sticky driveLatch, so the two can disagree.
        return lastSpeedPositiveMs > 0 && now - lastSpeedPositiveMs < AutoLockStateMachine.DRIVE_VETO_MS;
    }

    /** Pure cooldown predicate. */
    public boolean inCooldown(long now) {
        // Zero means no cooldown. The end is exclusive: with cooldownUntilMs at 5000, now 4999
        // returns true and now 5000 returns false.
        return cooldownUntilMs > 0 && now < cooldownUntilMs;
    }

    /**
     * Returns a new Builder seeded with every current field. For example,
     * s.toBuilder().near(true).build() yields a copy that differs only in near, while s itself is
     * unchanged.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Yields the Builder defaults: not near, lock belief UNKNOWN, both auto toggles on, auto-start
     * off, no command in flight, and Integer.MIN_VALUE in the RSSI sample fields.
     */
    public static State initial() {
        return new Builder().build();
    }

    /**
     * State overrides toString but neither equals nor hashCode, so two snapshots with identical
     * fields are still unequal under equals and hash as distinct objects.
     */
    @Override
    public String toString() {
        // Prints only part of the state. Among the fields left out are farConfirmDeadlineMs,
        // farBackstopFromBleLost, lastRssiMs, approachTroughMs, lockBeliefMs, cooldownUntilMs, the
        // in-flight origin, generation and start time, lockOutcomeUnknownMs, pendingIntentOrigin,
        // commandEpoch, lastCommandBeliefMs, autoOffEnabled, dwellMs and settleMs. Two states that
        // differ only in those fields print the same text.
        return "State{near=" + near
                + ",seed=" + proximitySeeded
                + ",nearAt=" + lastNearTransitionMs
                + ",boardAt=" + boardingAnchorMs
                + ",apprSteps=" + approachStepCount
                + ",unlocked=" + unlockedThisEpisode
                + ",locked=" + lockedThisEpisode
                + ",departed=" + departureConfirmed
                + ",lockPending=" + lockConfirmPending
                + ",cand=" + departureCandidateKind
                + ",confirmedLockPending=" + confirmedLockPending
                + ",dirProof=" + directionalDepartureProof
                + ",physicalStepAt=" + lastPhysicalStepMs
                + ",physicalStepCount=" + lastPhysicalStepWindowCount
                + ",weakening=" + lastRssiWeakening
                + ",weakSince=" + rssiWeakeningSinceMs
                + ",lastRssi=" + lastFilteredRssi
                + ",apchTrough=" + approachTroughRssi
                + ",driveLatch=" + driveLatch
                + ",lastSpd=" + lastSpeedPositiveMs
                + ",lensStart=" + lensStartMs
                + ",asEnabled=" + autoStartEnabled
                + ",btReg=" + btRegistered
                + ",autoUnlockAcPending=" + autoUnlockAcPending
                + ",acFired=" + acFiredThisEpisode
                + ",autoStartClimatePending=" + autoStartClimateOnPending
                + ",autoUnlockTgl=" + autoUnlockOnApproach
                + ",autoLockTgl=" + autoLockOnDeparture
                + ",offCancel=" + offCancelDeadlineMs
                + ",offPrompt=" + offPromptSent
                + ",offPromptMs=" + offPromptMs
                + ",offRem=" + offReminderSent
                + ",delegated=" + userDelegated
                + ",engineOffReq=" + engineOffRequested
                + ",belief=" + lockBelief
                + ",climate=" + climateOn
                + ",bt=" + audioBtConnected
                + ",btOccVeto=" + audioBtOccupancyVeto
                + ",autoLockRetryBlockedUntil=" + autoLockRetryBlockedUntilMs
                + ",inFlight=" + cmdInFlight + "/" + cmdInFlightDir
                + ",failLadder=" + cmdFailLadder
                + ",pending=" + pendingIntent
                + ",ctxCancelAck=" + contextCanceledAckDir
                + ",ctxCancelGen=" + contextCanceledAckGeneration
                + ",unlockRssi=" + unlockRssi
                + ",lockRssi=" + lockRssi + "}";
    }

    /**
     * A mutable accumulator with no synchronization. Its field initializers are the single source
     * of default values for both initial() and new Builder().
     */
    public static final class Builder {
        private boolean near = false;
        private boolean proximitySeeded = false;
        private long lastNearTransitionMs = 0L;
        private long boardingAnchorMs = 0L;
        private int approachStepCount = 0;
        private boolean unlockedThisEpisode = false;
        private boolean lockedThisEpisode = false;
        private boolean departureConfirmed = false;
        private boolean lockConfirmPending = false;
        private long farConfirmDeadlineMs = 0L;
        private boolean farBackstopFromBleLost = false;
        private DepartureCandidateKind departureCandidateKind = DepartureCandidateKind.NONE;
        private boolean confirmedLockPending = false;
        private boolean directionalDepartureProof = false;
        private long lastPhysicalStepMs = 0L;
        private int lastPhysicalStepWindowCount = 0;
        private boolean lastRssiWeakening = false;
        private long rssiWeakeningSinceMs = 0L;
        /**
         * Integer.MIN_VALUE marks that no filtered RSSI sample has arrived yet, since real
         * readings are small negative dBm values. Arithmetic on the marker itself wraps:
         * subtracting 1 from it gives Integer.MAX_VALUE.
         */
        private int lastFilteredRssi = Integer.MIN_VALUE;
        private long lastRssiMs = 0L;
        /**
         * Uses the same Integer.MIN_VALUE no-sample marker as lastFilteredRssi, with
         * approachTroughMs staying 0 until a trough is recorded.
         */
        private int approachTroughRssi = Integer.MIN_VALUE;
        private long approachTroughMs = 0L;
        private boolean driveLatch = false;
        private long lastSpeedPositiveMs = 0L;
        private long lensStartMs = 0L;
        /**
         * Auto-start starts disabled, which keeps autoStartGateOn() false in the initial state
         * even once btRegistered becomes true.
         */
        private boolean autoStartEnabled = false;
        private boolean btRegistered = false;
        /**
         * Both approach unlock and departure lock are enabled by default, unlike auto-start.
         */
        private boolean autoUnlockOnApproach = true;
        private boolean autoLockOnDeparture = true;
        private boolean autoUnlockAcPending = false;
        private boolean acFiredThisEpisode = false;
        private boolean autoStartClimateOnPending = false;
        private long offCancelDeadlineMs = 0L;
        private boolean offPromptSent = false;
        private long offPromptMs = 0L;
        private boolean offReminderSent = false;
        private boolean userDelegated = false;
        private boolean engineOffRequested = false;
        /**
         * The belief starts as UNKNOWN rather than LOCKED or UNLOCKED, with lockBeliefMs at 0
         * until a belief is established.
         */
        private LockBelief lockBelief = LockBelief.UNKNOWN;
        private long lockBeliefMs = 0L;
        private boolean climateOn = false;
        private boolean audioBtConnected = false;
        private boolean audioBtOccupancyVeto = false;
        private long cooldownUntilMs = 0L;
        private long autoLockRetryBlockedUntilMs = 0L;
        private boolean cmdInFlight = false;
        private CmdDir cmdInFlightDir = CmdDir.NONE;
        /**
         * SYSTEM is both the default origin and the value the origin setters substitute for null,
         * so the in-flight and pending origins are never null in a built State.
         */
        private Command.DoorOrigin cmdInFlightOrigin = Command.DoorOrigin.SYSTEM;
        private long cmdInFlightGeneration = 0L;
        private long cmdInFlightStartMs = 0L;
        private long lockOutcomeUnknownMs = 0L;
        private boolean cmdFailLadder = false;
        private CmdDir pendingIntent = CmdDir.NONE;
        private Command.DoorOrigin pendingIntentOrigin = Command.DoorOrigin.SYSTEM;
        private CmdDir contextCanceledAckDir = CmdDir.NONE;
        private long contextCanceledAckGeneration = 0L;
        private long commandEpoch = 0L;
        private long lastCommandBeliefMs = 0L;
        /**
         * These are the per-episode RSSI thresholds in their default form, and the copy
         * constructor carries them forward unchanged unless a setter overrides them.
         */
        private int unlockRssi = -65;
        private int lockRssi = -80;
        private boolean autoOffEnabled = true;
        /**
         * Defaults for the dwell and settle durations, which are plain millisecond counts.
         */
        private long dwellMs = 2000L;
        private long settleMs = 1500L;

        /**
         * Starts from the field-initializer defaults, which is equivalent to the snapshot that
         * initial() builds.
         */
        public Builder() {}

        /**
         * Used only by toBuilder(). Every field must be copied here: a field left out would
         * quietly fall back to its default on each toBuilder().build() round trip, for example a
         * near of true becoming false.
         */
        private Builder(State state) {
            near = state.near;
            proximitySeeded = state.proximitySeeded;
            lastNearTransitionMs = state.lastNearTransitionMs;
            boardingAnchorMs = state.boardingAnchorMs;
            approachStepCount = state.approachStepCount;
            unlockedThisEpisode = state.unlockedThisEpisode;
            lockedThisEpisode = state.lockedThisEpisode;
            departureConfirmed = state.departureConfirmed;
            lockConfirmPending = state.lockConfirmPending;
            farConfirmDeadlineMs = state.farConfirmDeadlineMs;
            farBackstopFromBleLost = state.farBackstopFromBleLost;
            departureCandidateKind = state.departureCandidateKind;
            confirmedLockPending = state.confirmedLockPending;
            directionalDepartureProof = state.directionalDepartureProof;
            lastPhysicalStepMs = state.lastPhysicalStepMs;
            lastPhysicalStepWindowCount = state.lastPhysicalStepWindowCount;
            lastRssiWeakening = state.lastRssiWeakening;
            rssiWeakeningSinceMs = state.rssiWeakeningSinceMs;
            lastFilteredRssi = state.lastFilteredRssi;
            lastRssiMs = state.lastRssiMs;
            approachTroughRssi = state.approachTroughRssi;
            approachTroughMs = state.approachTroughMs;
            driveLatch = state.driveLatch;
            lastSpeedPositiveMs = state.lastSpeedPositiveMs;
            lensStartMs = state.lensStartMs;
            autoStartEnabled = state.autoStartEnabled;
            btRegistered = state.btRegistered;
            autoUnlockOnApproach = state.autoUnlockOnApproach;
            autoLockOnDeparture = state.autoLockOnDeparture;
            autoUnlockAcPending = state.autoUnlockAcPending;
            acFiredThisEpisode = state.acFiredThisEpisode;
            autoStartClimateOnPending = state.autoStartClimateOnPending;
            offCancelDeadlineMs = state.offCancelDeadlineMs;
            offPromptSent = state.offPromptSent;
            offPromptMs = state.offPromptMs;
            offReminderSent = state.offReminderSent;
            userDelegated = state.userDelegated;
            engineOffRequested = state.engineOffRequested;
            lockBelief = state.lockBelief;
            lockBeliefMs = state.lockBeliefMs;
            climateOn = state.climateOn;
            audioBtConnected = state.audioBtConnected;
            audioBtOccupancyVeto = state.audioBtOccupancyVeto;
            cooldownUntilMs = state.cooldownUntilMs;
            autoLockRetryBlockedUntilMs = state.autoLockRetryBlockedUntilMs;
            cmdInFlight = state.cmdInFlight;
            cmdInFlightDir = state.cmdInFlightDir;
            cmdInFlightOrigin = state.cmdInFlightOrigin;
            cmdInFlightGeneration = state.cmdInFlightGeneration;
            cmdInFlightStartMs = state.cmdInFlightStartMs;
            lockOutcomeUnknownMs = state.lockOutcomeUnknownMs;
            cmdFailLadder = state.cmdFailLadder;
            pendingIntent = state.pendingIntent;
            pendingIntentOrigin = state.pendingIntentOrigin;
            contextCanceledAckDir = state.contextCanceledAckDir;
            contextCanceledAckGeneration = state.contextCanceledAckGeneration;
            commandEpoch = state.commandEpoch;
            lastCommandBeliefMs = state.lastCommandBeliefMs;
            unlockRssi = state.unlockRssi;
            lockRssi = state.lockRssi;
            autoOffEnabled = state.autoOffEnabled;
            dwellMs = state.dwellMs;
            settleMs = state.settleMs;
        }

        /**
         * Each setter assigns without validation and returns this so calls can be chained. Only
         * the departure-candidate setter and the three origin setters replace null.
         */
        public Builder near(boolean value) { near = value; return this; }
        public Builder proximitySeeded(boolean value) { proximitySeeded = value; return this; }
        public Builder lastNearTransitionMs(long value) { lastNearTransitionMs = value; return this; }
        public Builder boardingAnchorMs(long value) { boardingAnchorMs = value; return this; }
        public Builder approachStepCount(int value) { approachStepCount = value; return this; }
        public Builder unlockedThisEpisode(boolean value) { unlockedThisEpisode = value; return this; }
        public Builder lockedThisEpisode(boolean value) { lockedThisEpisode = value; return this; }
        public Builder departureConfirmed(boolean value) { departureConfirmed = value; return this; }
        public Builder lockConfirmPending(boolean value) { lockConfirmPending = value; return this; }
        public Builder farConfirmDeadlineMs(long value) { farConfirmDeadlineMs = value; return this; }
        public Builder farBackstopFromBleLost(boolean value) { farBackstopFromBleLost = value; return this; }
        public Builder departureCandidateKind(DepartureCandidateKind value) {
            // Turning null into NONE, together with the NONE default, keeps departureCandidateKind
            // non-null in every built State.
            departureCandidateKind = value != null ? value : DepartureCandidateKind.NONE;
            return this;
        }
        public Builder confirmedLockPending(boolean value) { confirmedLockPending = value; return this; }
        public Builder directionalDepartureProof(boolean value) { directionalDepartureProof = value; return this; }
        public Builder lastPhysicalStepMs(long value) { lastPhysicalStepMs = value; return this; }
        public Builder lastPhysicalStepWindowCount(int value) { lastPhysicalStepWindowCount = value; return this; }
        public Builder lastRssiWeakening(boolean value) { lastRssiWeakening = value; return this; }
        public Builder rssiWeakeningSinceMs(long value) { rssiWeakeningSinceMs = value; return this; }
        public Builder lastFilteredRssi(int value) { lastFilteredRssi = value; return this; }
        public Builder lastRssiMs(long value) { lastRssiMs = value; return this; }
        public Builder approachTroughRssi(int value) { approachTroughRssi = value; return this; }
        public Builder approachTroughMs(long value) { approachTroughMs = value; return this; }
        public Builder driveLatch(boolean value) { driveLatch = value; return this; }
        public Builder lastSpeedPositiveMs(long value) { lastSpeedPositiveMs = value; return this; }
        public Builder lensStartMs(long value) { lensStartMs = value; return this; }
        public Builder autoStartEnabled(boolean value) { autoStartEnabled = value; return this; }
        public Builder btRegistered(boolean value) { btRegistered = value; return this; }
        public Builder autoUnlockOnApproach(boolean value) { autoUnlockOnApproach = value; return this; }
        public Builder autoLockOnDeparture(boolean value) { autoLockOnDeparture = value; return this; }
        public Builder autoUnlockAcPending(boolean value) { autoUnlockAcPending = value; return this; }
        public Builder acFiredThisEpisode(boolean value) { acFiredThisEpisode = value; return this; }
        public Builder autoStartClimateOnPending(boolean value) { autoStartClimateOnPending = value; return this; }
        public Builder offCancelDeadlineMs(long value) { offCancelDeadlineMs = value; return this; }
        public Builder offPromptSent(boolean value) { offPromptSent = value; return this; }
        public Builder offPromptMs(long value) { offPromptMs = value; return this; }
        public Builder offReminderSent(boolean value) { offReminderSent = value; return this; }
        public Builder userDelegated(boolean value) { userDelegated = value; return this; }
        public Builder engineOffRequested(boolean value) { engineOffRequested = value; return this; }
        /**
         * Stores the argument as given, including null, because unlike the candidate and origin
         * setters it does not replace null with a default.
         */
        public Builder lockBelief(LockBelief value) { lockBelief = value; return this; }
        public Builder lockBeliefMs(long value) { lockBeliefMs = value; return this; }
        public Builder climateOn(boolean value) { climateOn = value; return this; }
        public Builder audioBtConnected(boolean value) { audioBtConnected = value; return this; }
        public Builder audioBtOccupancyVeto(boolean value) { audioBtOccupancyVeto = value; return this; }
        public Builder cooldownUntilMs(long value) { cooldownUntilMs = value; return this; }
        public Builder autoLockRetryBlockedUntilMs(long value) {
            autoLockRetryBlockedUntilMs = value;
            return this;
        }
        public Builder cmdInFlight(boolean value) { cmdInFlight = value; return this; }
        /**
         * Stores the direction as given and does not touch cmdInFlight, so the flag and its
         * direction are set by separate calls.
         */
        public Builder cmdInFlightDir(CmdDir value) { cmdInFlightDir = value; return this; }
        public Builder cmdInFlightOrigin(Command.DoorOrigin value) {
            // Null becomes SYSTEM, matching the Builder default.
            cmdInFlightOrigin = value != null ? value : Command.DoorOrigin.SYSTEM;
            return this;
        }
        /**
         * The generation is stored verbatim, so producing a new identity value is up to the
         * caller.
         */
        public Builder cmdInFlightGeneration(long value) {
            cmdInFlightGeneration = value;
            return this;
        }
        public Builder cmdInFlightStartMs(long value) { cmdInFlightStartMs = value; return this; }
        public Builder lockOutcomeUnknownMs(long value) { lockOutcomeUnknownMs = value; return this; }
        public Builder cmdFailLadder(boolean value) { cmdFailLadder = value; return this; }
        /**
         * Stores the direction as given, with no null substitution, unlike the origin setter that
         * follows it.
         */
        public Builder pendingIntent(CmdDir value) { pendingIntent = value; return this; }
        public Builder pendingIntentOrigin(Command.DoorOrigin value) {
            // Null becomes SYSTEM, matching the default and the in-flight origin setter.
            pendingIntentOrigin = value != null ? value : Command.DoorOrigin.SYSTEM;
            return this;
        }
        /**
         * Stores the direction as given. It is independent of contextCanceledAckGeneration, which
         * has its own setter.
         */
        public Builder contextCanceledAckDir(CmdDir value) {
            contextCanceledAckDir = value;
            return this;
        }
        public Builder contextCanceledAckGeneration(long value) {
            contextCanceledAckGeneration = value;
            return this;
        }
        /**
         * The epoch is stored as given, so any increment or comparison happens outside this class.
         */
        public Builder commandEpoch(long value) { commandEpoch = value; return this; }
        public Builder lastCommandBeliefMs(long value) { lastCommandBeliefMs = value; return this; }
        public Builder unlockRssi(int value) { unlockRssi = value; return this; }
        public Builder lockRssi(int value) { lockRssi = value; return this; }
        public Builder autoOffEnabled(boolean value) { autoOffEnabled = value; return this; }
        public Builder dwellMs(long value) { dwellMs = value; return this; }
        public Builder settleMs(long value) { settleMs = value; return this; }
        /**
         * Can be called repeatedly: each call creates a new State from the builder's current
         * values, and the builder stays usable afterward.
         */
        public State build() { return new State(this); }
    }
}
