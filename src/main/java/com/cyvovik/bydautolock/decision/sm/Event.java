/*
 * Defines the event objects fed into the decision engine. Each event is an immutable value holder
 * whose constructor stamps a fixed Kind on the shared base, so a consumer can switch on kind and
 * then cast to the matching subclass. Overloaded constructors chain down to the fullest one, and
 * the shorter forms fill in the defaults. The enums at the end type the payloads carried by
 * commands, taps and proximity events.
 */
package com.cyvovik.bydautolock.decision.sm;

/** Events fed into the decision engine. */
@SuppressWarnings({"ProtectedMemberInFinalClass", "unused"})
public abstract class Event {

    /** Lock-state values carried by {@link Event.VehicleStatusObserved#lock}. */
    public static final int LOCK_UNKNOWN = 0;
    public static final int LOCK_LOCKED = 1;
    public static final int LOCK_UNLOCKED = 2;
    // Named command result codes. CommandFailed.code is a plain int, so these constants can be
    // compared against it directly.
    public static final int CODE_LOCK_FAIL_6004 = 6004;
    public static final int CODE_BUSY_6024 = 6024;
    public static final int CODE_VEHICLE_REJECTED = 6043;
    public static final int CODE_DRIVING_REJECT_6042 = 6042;

    // Set once by the subclass constructor and never changed, so it always agrees with the
    // concrete class.
    public final Kind kind;

    protected Event(Kind kind) {
        this.kind = kind;
    }

    public enum Kind {
        PROXIMITY_CHANGED,
        RSSI_SAMPLE,
        BLE_SIGNAL_LOST,
        BLE_REACQUIRED,
        STEP_DETECTED,
        MOTION_DETECTED,
        STATIONARY_ENTERED,
        AUDIO_BT_CONNECTED,
        AUDIO_BT_DISCONNECTED,
        VEHICLE_STATUS_OBSERVED,
        MANUAL_LOCK_OBSERVED,
        MANUAL_CLIMATE_OBSERVED,
        COMMAND_ACKED,
        COMMAND_FAILED,
        NOTIFICATION_ACTION_TAPPED,
        TICK,
        SETTINGS
    }

    // Snapshot of the user's settings. Every field is final, so a change in settings means sending
    // a new Settings event.
    public static final class Settings extends Event {
        public final int unlockRssi;
        public final int lockRssi;
        public final boolean autoOffEnabled;
        public final long dwellMs;
        public final long settleMs;
        public final boolean autoStartEnabled;
        public final boolean btRegistered;
        public final boolean autoUnlockOnApproach;
        public final boolean autoLockOnDeparture;
        public Settings(int unlockRssi, int lockRssi, boolean autoOffEnabled, long dwellMs, long settleMs,
                 boolean autoStartEnabled, boolean btRegistered, boolean autoUnlockOnApproach, boolean autoLockOnDeparture) {
            super(Kind.SETTINGS);
            this.unlockRssi = unlockRssi;
            this.lockRssi = lockRssi;
            this.autoOffEnabled = autoOffEnabled;
            this.dwellMs = dwellMs;
            this.settleMs = settleMs;
            this.autoStartEnabled = autoStartEnabled;
            this.btRegistered = btRegistered;
            this.autoUnlockOnApproach = autoUnlockOnApproach;
            this.autoLockOnDeparture = autoLockOnDeparture;
        }
        /**
         * Seven-argument form: autoUnlockOnApproach and autoLockOnDeparture both default to true.
         */
        public Settings(int unlockRssi, int lockRssi, boolean autoOffEnabled, long dwellMs, long settleMs,
                 boolean autoStartEnabled, boolean btRegistered) {
            this(unlockRssi, lockRssi, autoOffEnabled, dwellMs, settleMs, autoStartEnabled, btRegistered, true, true);
        }
        /** Convenience overload — defaults both auto-start fields to false. */
        public Settings(int unlockRssi, int lockRssi, boolean autoOffEnabled, long dwellMs, long settleMs) {
            // Goes through the seven-argument overload, so autoUnlockOnApproach and
            // autoLockOnDeparture still come out true even though the auto-start fields are false.
            this(unlockRssi, lockRssi, autoOffEnabled, dwellMs, settleMs, false, false);
        }
    }

    // Carries no payload; the event's kind is its only content.
    public static final class Tick extends Event { public Tick() { super(Kind.TICK); } }

    public static final class NotificationActionTapped extends Event {
        public final TapAction action;
        public NotificationActionTapped(TapAction action) { super(Kind.NOTIFICATION_ACTION_TAPPED); this.action = action; }
    }

    public static final class CommandFailed extends Event {
        public final CommandKind commandKind;
        public final int code;
        public final long generation;
        public final FailurePhase phase;
        /**
         * Shorter forms default generation to 0L and phase to UNSPECIFIED, so a generation of 0
         * can mean either "not supplied" or a real zero.
         */
        public CommandFailed(CommandKind commandKind, int code) { this(commandKind, code, 0L); }
        public CommandFailed(CommandKind commandKind, int code, long generation) {
            this(commandKind, code, generation, FailurePhase.UNSPECIFIED);
        }
        public CommandFailed(CommandKind commandKind, int code, long generation, FailurePhase phase) {
            super(Kind.COMMAND_FAILED);
            this.commandKind = commandKind;
            this.code = code;
            this.generation = generation;
            // A null phase is stored as UNSPECIFIED, so readers of phase never see null.
            this.phase = phase != null ? phase : FailurePhase.UNSPECIFIED;
        }
    }

    public enum FailurePhase { UNSPECIFIED, PRE_SEND, POST_SEND }

    public static final class CommandAcked extends Event {
        public final CommandKind commandKind;
        public final long ackMs;
        public final long generation;
        /**
         * Same default as CommandFailed: an omitted generation becomes 0L.
         */
        public CommandAcked(CommandKind commandKind, long ackMs) { this(commandKind, ackMs, 0L); }
        public CommandAcked(CommandKind commandKind, long ackMs, long generation) {
            super(Kind.COMMAND_ACKED);
            this.commandKind = commandKind;
            this.ackMs = ackMs;
            this.generation = generation;
        }
    }

    public static final class ManualClimateObserved extends Event {
        public final boolean climateOn;
        public ManualClimateObserved(boolean climateOn) { super(Kind.MANUAL_CLIMATE_OBSERVED); this.climateOn = climateOn; }
    }

    public static final class ManualLockObserved extends Event {
        public final boolean locked;
        public ManualLockObserved(boolean locked) { super(Kind.MANUAL_LOCK_OBSERVED); this.locked = locked; }
    }

    // The speedPresent flag lets a missing speed reading be told apart from a real 0.0.
    public static final class VehicleStatusObserved extends Event {
        /** {@link #LOCK_LOCKED} / {@link #LOCK_UNLOCKED} / {@link #LOCK_UNKNOWN}. */
        public final int lock;
        public final int powerGear;
        public final double speed;
        public final boolean speedPresent;
        public final boolean doorOpen;
        public final boolean climateOn;
        public VehicleStatusObserved(int lock, int powerGear, double speed, boolean doorOpen, boolean climateOn) {
            // The five-argument form assumes a speed was read. Callers without a reading must use
            // the six-argument form and pass false.
            this(lock, powerGear, speed, doorOpen, climateOn, true);
        }
        public VehicleStatusObserved(int lock, int powerGear, double speed, boolean doorOpen, boolean climateOn,
                              boolean speedPresent) {
            super(Kind.VEHICLE_STATUS_OBSERVED);
            this.lock = lock;
            this.powerGear = powerGear;
            this.speed = speed;
            this.speedPresent = speedPresent;
            this.doorOpen = doorOpen;
            this.climateOn = climateOn;
        }
    }

    public static final class AudioBtDisconnected extends Event {
        public AudioBtDisconnected() { super(Kind.AUDIO_BT_DISCONNECTED); }
    }

    public static final class AudioBtConnected extends Event {
        public AudioBtConnected() { super(Kind.AUDIO_BT_CONNECTED); }
    }

    public static final class StepDetected extends Event {
        /** Steps observed in the current window, clamped to non-negative. */
        public final int stepsInWindow;
        public final int stepsSinceFar;
        public final boolean physical;
        /**
         * A single count fills both fields; for example, StepDetected(12) gives stepsInWindow 12
         * and stepsSinceFar 12.
         */
        public StepDetected(int stepsInWindow) { this(stepsInWindow, stepsInWindow); }
        public StepDetected(int stepsInWindow, int stepsSinceFar) {
            // The two-argument form marks the steps as physical.
            this(stepsInWindow, stepsSinceFar, true);
        }
        public StepDetected(int stepsInWindow, int stepsSinceFar, boolean physical) {
            super(Kind.STEP_DETECTED);
            // Negative counts are clamped, so passing -3 stores 0 in both step fields.
            this.stepsInWindow = Math.max(0, stepsInWindow);
            this.stepsSinceFar = Math.max(0, stepsSinceFar);
            this.physical = physical;
        }
    }

    public static final class BleReacquired extends Event {
        public final int rssi;
        public BleReacquired(int rssi) { super(Kind.BLE_REACQUIRED); this.rssi = rssi; }
    }

    public static final class BleSignalLost extends Event {
        public final int lastRssi;
        public final boolean confirmedByGrace;
        public final boolean drivePlausible;
        /**
         * Shorter forms default confirmedByGrace and drivePlausible to false.
         */
        public BleSignalLost(int lastRssi) { this(lastRssi, false, false); }
        public BleSignalLost(int lastRssi, boolean confirmedByGrace) { this(lastRssi, confirmedByGrace, false); }
        public BleSignalLost(int lastRssi, boolean confirmedByGrace, boolean drivePlausible) {
            super(Kind.BLE_SIGNAL_LOST);
            this.lastRssi = lastRssi;
            this.confirmedByGrace = confirmedByGrace;
            this.drivePlausible = drivePlausible;
        }
    }

    public static final class RssiSample extends Event {
        public final int filteredRssi;
        public final boolean weakening;
        public RssiSample(int filteredRssi, boolean weakening) {
            super(Kind.RSSI_SAMPLE);
            this.filteredRssi = filteredRssi;
            this.weakening = weakening;
        }
    }

    public static final class ProximityChanged extends Event {
        public final Proximity proximity;
        public final boolean confirmedDeparture;
        public final boolean confirmedFar;
        public final boolean directionalProof;
        public ProximityChanged(Proximity proximity) { this(proximity, false); }
        public ProximityChanged(Proximity proximity, boolean confirmedDeparture) {
            // confirmedFar mirrors confirmedDeparture here. For example, (FAR, true) yields
            // confirmedDeparture true, confirmedFar true and directionalProof false. The
            // one-argument form leaves all three flags false.
            this(proximity, confirmedDeparture, confirmedDeparture);
        }
        public ProximityChanged(Proximity proximity, boolean confirmedDeparture, boolean confirmedFar) {
            this(proximity, confirmedDeparture, confirmedFar, false);
        }
        public ProximityChanged(Proximity proximity, boolean confirmedDeparture, boolean confirmedFar,
                         boolean directionalProof) {
            super(Kind.PROXIMITY_CHANGED);
            this.proximity = proximity;
            this.confirmedDeparture = confirmedDeparture;
            this.confirmedFar = confirmedFar;
            this.directionalProof = directionalProof;
        }
    }

    // Five tap actions. AC_TOGGLE and ENGINE_OFF have no CommandKind of the same name.
    public enum TapAction { LOCK, UNLOCK, AC_TOGGLE, AC_OFF, ENGINE_OFF }

    public enum CommandKind { LOCK, UNLOCK, CLIMATE_ON, CLIMATE_OFF }

    public enum Proximity { NEAR, FAR }
}
