/*
 * Holds immutable vehicle facts as seven separately timestamped axes plus a trimmed vin and
 * bindingId. The state predicates count an axis only when it is authoritative and fresh: it must
 * come from VEHICLE_STATUS with a confidence of at least 50, hold a known value other than
 * UNKNOWN, and fall inside its freshness window. Changes always produce new instances: forBinding
 * replaces the identity, withHvacObserved replaces one axis, and mergeNewer picks the newer value
 * per axis.
 */
package com.cyvovik.bydautolock.core.vnext;

/** Vehicle facts held as independent, time-stamped axes. */
public final class VnextVehicleTruth {
    public final String vin;

    public final String bindingId;

    public enum LockState { LOCKED, UNLOCKED, UNKNOWN }

    public enum MotionState { MOVING, STOPPED, UNKNOWN }

    public enum PowerState { ON, OFF, UNKNOWN }

    public enum HvacState { ON, OFF, UNKNOWN }

    public enum DoorState { OPEN, CLOSED, UNKNOWN }

    public final VnextTruthAxis<LockState> lock;
    public final VnextTruthAxis<MotionState> motion;
    public final VnextTruthAxis<PowerState> power;
    public final VnextTruthAxis<HvacState> hvac;
    public final VnextTruthAxis<DoorState> cabinDoor;
    public final VnextTruthAxis<DoorState> trunk;
    public final VnextTruthAxis<DoorState> hood;

    public VnextVehicleTruth(
            VnextTruthAxis<LockState> lock,
            VnextTruthAxis<MotionState> motion,
            VnextTruthAxis<PowerState> power,
            VnextTruthAxis<HvacState> hvac,
            VnextTruthAxis<DoorState> cabinDoor,
            VnextTruthAxis<DoorState> trunk,
            VnextTruthAxis<DoorState> hood) {
        // The vin and bindingId are left empty, so hasBinding and matchesBinding both return false
        // for this instance.
        this(lock, motion, power, hvac, cabinDoor, trunk, hood, "", "");
    }

    public VnextVehicleTruth(
            VnextTruthAxis<LockState> lock,
            VnextTruthAxis<MotionState> motion,
            VnextTruthAxis<PowerState> power,
            VnextTruthAxis<HvacState> hvac,
            VnextTruthAxis<DoorState> cabinDoor,
            VnextTruthAxis<DoorState> trunk,
            VnextTruthAxis<DoorState> hood,
            String vin,
            String bindingId) {
        // Every axis must be non-null, and a missing one makes the constructor throw
        // IllegalArgumentException.
        this.lock = require(lock);
        this.motion = require(motion);
        this.power = require(power);
        this.hvac = require(hvac);
        this.cabinDoor = require(cabinDoor);
        this.trunk = require(trunk);
        this.hood = require(hood);
        // A null identifier is stored as an empty string and other values are trimmed, so the
        // identifier fields are never null.
        this.vin = clean(vin);
        this.bindingId = clean(bindingId);
    }

    /**
     * Every axis is unknown and both identifiers are empty, so every state predicate returns
     * false.
     */
    public static VnextVehicleTruth unknown() {
        return new VnextVehicleTruth(
                unknown(LockState.UNKNOWN),
                unknown(MotionState.UNKNOWN),
                unknown(PowerState.UNKNOWN),
                unknown(HvacState.UNKNOWN),
                unknown(DoorState.UNKNOWN),
                unknown(DoorState.UNKNOWN),
                unknown(DoorState.UNKNOWN));
    }

    /**
     * isStoppedFresh and isMovingFresh can both be false at once when the motion axis is stale or
     * not authoritative.
     */
    public boolean isStoppedFresh(long nowMs) {
        return isAuthoritative(motion) && motion.isFresh(nowMs)
                && motion.value == MotionState.STOPPED;
    }

    public boolean isMovingFresh(long nowMs) {
        return isAuthoritative(motion) && motion.isFresh(nowMs)
                && motion.value == MotionState.MOVING;
    }

    /**
     * A fresh, authoritative CLOSED is needed on all three openings. Unknown truth therefore makes
     * both this and hasFreshOpenOpening false.
     */
    public boolean areOpeningsClosedFresh(long nowMs) {
        return isClosed(cabinDoor, nowMs)
                && isClosed(trunk, nowMs)
                && isClosed(hood, nowMs);
    }

    public boolean hasFreshOpenOpening(long nowMs) {
        return isOpen(cabinDoor, nowMs)
                || isOpen(trunk, nowMs)
                || isOpen(hood, nowMs);
    }

    public boolean isLockTruthAuthoritative(long nowMs) {
        return isAuthoritative(lock) && lock.isFresh(nowMs);
    }

    public boolean isHvacTruthAuthoritative(long nowMs) {
        return isAuthoritative(hvac) && hvac.isFresh(nowMs);
    }

    /**
     * The expected values are compared without trimming, and a null expected value never matches
     * because the stored identifiers must be non-empty.
     */
    public boolean matchesBinding(String expectedVin, String expectedBindingId) {
        return !vin.isEmpty()
                && !bindingId.isEmpty()
                && vin.equals(expectedVin == null ? "" : expectedVin)
                && bindingId.equals(expectedBindingId == null ? "" : expectedBindingId);
    }

    public boolean hasBinding() {
        return !vin.isEmpty() && !bindingId.isEmpty();
    }

    /**
     * The axis objects are reused as they are, and only the identifiers are replaced and cleaned.
     */
    public VnextVehicleTruth forBinding(String nextVin, String nextBindingId) {
        return new VnextVehicleTruth(lock, motion, power, hvac, cabinDoor, trunk, hood,
                nextVin, nextBindingId);
    }

    /** Returns a copy with the HVAC axis replaced by the given observation. */
    public VnextVehicleTruth withHvacObserved(
            HvacState state,
            VnextObservationSource source,
            long observedAtMs,
            long freshnessMs,
            int confidence) {
        // The new axis clamps freshness and confidence in its own constructor. The other axes and
        // both identifiers carry over.
        return new VnextVehicleTruth(
                lock,
                motion,
                power,
                new VnextTruthAxis<>(
                        state,
                        source,
                        observedAtMs,
                        freshnessMs,
                        confidence),
                cabinDoor,
                trunk,
                hood,
                vin,
                bindingId);
    }

    /** Per-axis merge keeping the newer observation; on equal timestamps the other truth wins. */
    public VnextVehicleTruth mergeNewer(VnextVehicleTruth other) {
        // A null other returns this same instance, not a copy.
        if (other == null) {
            return this;
        }
        // An empty identifier in the other truth keeps this truth's identifier.
        return new VnextVehicleTruth(
                newer(lock, other.lock),
                newer(motion, other.motion),
                newer(power, other.power),
                newer(hvac, other.hvac),
                newer(cabinDoor, other.cabinDoor),
                newer(trunk, other.trunk),
                newer(hood, other.hood),
                other.vin.isEmpty() ? vin : other.vin,
                other.bindingId.isEmpty() ? bindingId : other.bindingId);
    }

    /**
     * The current axis survives only when its timestamp is non-negative and the candidate's
     * timestamp is negative or strictly older. For example, current 2000 against candidate -1
     * keeps current, and current -1 against candidate 500 takes the candidate.
     */
    private static <T> VnextTruthAxis<T> newer(
            VnextTruthAxis<T> current,
            VnextTruthAxis<T> candidate) {
        if (candidate == null) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        if (current.observedAtMs >= 0L
                && (candidate.observedAtMs < 0L || candidate.observedAtMs < current.observedAtMs)) {
            return current;
        }
        return candidate;
    }

    private static boolean isClosed(
            VnextTruthAxis<DoorState> axis,
            long nowMs) {
        return isAuthoritative(axis) && axis.isFresh(nowMs)
                && axis.value == DoorState.CLOSED;
    }

    private static boolean isOpen(
            VnextTruthAxis<DoorState> axis,
            long nowMs) {
        return isAuthoritative(axis) && axis.isFresh(nowMs)
                && axis.value == DoorState.OPEN;
    }

    /**
     * A fresh axis is not enough on its own: it must come from VEHICLE_STATUS with a confidence of
     * at least 50.
     */
    private static boolean isAuthoritative(VnextTruthAxis<?> axis) {
        if (axis == null
                || axis.source != VnextObservationSource.VEHICLE_STATUS
                || axis.confidence < 50
                || axis.value == null) {
            return false;
        }
        // The enum constant's name is compared, so UNKNOWN is rejected for all five state enums,
        // while non-enum values pass.
        return !(axis.value instanceof Enum)
                || !"UNKNOWN".equals(((Enum<?>) axis.value).name());
    }

    private static <T> VnextTruthAxis<T> require(VnextTruthAxis<T> axis) {
        if (axis == null) {
            throw new IllegalArgumentException("truth axis is required");
        }
        return axis;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The result has a null value, a timestamp of -1, and zero freshness and confidence, so
     * isKnown, isFresh and isAuthoritative all fail for it.
     */
    private static <T> VnextTruthAxis<T> unknown(T value) {
        return new VnextTruthAxis<>(
                null,
                VnextObservationSource.SYSTEM,
                -1L,
                0L,
                0);
    }
}
