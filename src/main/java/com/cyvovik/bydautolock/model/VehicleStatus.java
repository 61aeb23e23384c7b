/*
 * A mutable snapshot of vehicle telemetry: battery, range, lock and opening states, climate,
 * interior temperature, gear, parking brake and speed. Every opening and lock enum starts as
 * UNKNOWN, and the setters map a null argument back to UNKNOWN, so getters never return null. The
 * lock state is the primary field, and the legacy isLocked flag is derived from it on every write.
 * isDrivingState combines gear and speed into a single driving test.
 */
package com.cyvovik.bydautolock.model;

public class VehicleStatus {
    public enum LockState { LOCKED, UNLOCKED, UNKNOWN }

    public enum DoorOpenState { CLOSED, OPEN, UNKNOWN }

    private int batteryPercentage;
    private double drivingRange;
    private LockState lockState = LockState.UNKNOWN;
    private DoorOpenState anyDoorOpen = DoorOpenState.UNKNOWN;
    private DoorOpenState trunkOpen = DoorOpenState.UNKNOWN;
    private DoorOpenState cabinDoorOpen = DoorOpenState.UNKNOWN;
    private DoorOpenState hoodOpen = DoorOpenState.UNKNOWN;

    // Legacy compatibility. True only when lockState=LOCKED.
    private boolean isLocked;
    private boolean isClimateOn;
    /**
     * isClimateOn and hasClimateInfo are set independently, so a false from isClimateOn alone does
     * not show whether climate data was ever received.
     */
    private boolean hasClimateInfo = false;

    private double interiorTemperature;
    /**
     * powerGear and epb stay at -1 until a setter stores a reading. Speed starts at 0.0 and
     * speedPresent starts at true.
     */
    private int powerGear = -1;
    private int epb = -1;
    private double speed = 0.0;
    private boolean speedPresent = true;

    public int getBatteryPercentage() { return batteryPercentage; }
    public void setBatteryPercentage(int batteryPercentage) { this.batteryPercentage = batteryPercentage; }

    public double getDrivingRange() { return drivingRange; }
    public void setDrivingRange(double drivingRange) { this.drivingRange = drivingRange; }

    public LockState getLockState() { return lockState; }

    public void setLockState(LockState lockState) {
        // The value is normalized before isLocked is derived, so UNKNOWN and null both leave
        // isLocked false.
        this.lockState = lockState == null ? LockState.UNKNOWN : lockState;
        this.isLocked = this.lockState == LockState.LOCKED;
    }

    public boolean isLockKnown() {
        return lockState != LockState.UNKNOWN;
    }

    public DoorOpenState getAnyDoorOpen() { return anyDoorOpen; }

    public void setAnyDoorOpen(DoorOpenState anyDoorOpen) {
        this.anyDoorOpen = anyDoorOpen == null ? DoorOpenState.UNKNOWN : anyDoorOpen;
    }

    public DoorOpenState getTrunkOpen() { return trunkOpen; }

    public void setTrunkOpen(DoorOpenState trunkOpen) {
        this.trunkOpen = trunkOpen == null ? DoorOpenState.UNKNOWN : trunkOpen;
    }

    public DoorOpenState getCabinDoorOpen() { return cabinDoorOpen; }

    public DoorOpenState getHoodOpen() { return hoodOpen; }

    public void setHoodOpen(DoorOpenState hoodOpen) {
        this.hoodOpen = hoodOpen == null ? DoorOpenState.UNKNOWN : hoodOpen;
    }

    public void setCabinDoorOpen(DoorOpenState cabinDoorOpen) {
        this.cabinDoorOpen = cabinDoorOpen == null ? DoorOpenState.UNKNOWN : cabinDoorOpen;
    }

    /**
     * Returns false for both CLOSED and UNKNOWN, so callers that need to tell these apart must
     * read getAnyDoorOpen.
     */
    public boolean isAnyDoorOpen() { return anyDoorOpen == DoorOpenState.OPEN; }

    @Deprecated
    public boolean isLocked() { return isLocked; }

    public void setLocked(boolean locked) {
        // Going through setLockState keeps lockState and isLocked in step. A boolean can only
        // produce LOCKED or UNLOCKED, never UNKNOWN.
        setLockState(locked ? LockState.LOCKED : LockState.UNLOCKED);
    }

    public boolean isClimateOn() { return isClimateOn; }
    public void setClimateOn(boolean climateOn) { this.isClimateOn = climateOn; }

    public boolean hasClimateInfo() { return hasClimateInfo; }
    public void setHasClimateInfo(boolean hasClimateInfo) { this.hasClimateInfo = hasClimateInfo; }

    public double getInteriorTemperature() { return interiorTemperature; }
    public void setInteriorTemperature(double interiorTemperature) { this.interiorTemperature = interiorTemperature; }

    public int getPowerGear() { return powerGear; }
    public void setPowerGear(int powerGear) { this.powerGear = powerGear; }

    public int getEpb() { return epb; }
    public void setEpb(int epb) { this.epb = epb; }

    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }

    public boolean isSpeedPresent() { return speedPresent; }
    public void setSpeedPresent(boolean speedPresent) { this.speedPresent = speedPresent; }

    /**
     * Indica si el vehículo está en conducción: Drive (3) o con velocidad > 0.
     */
    public boolean isDrivingState() {
        // Either condition is enough. Gear 3 at speed 0.0 counts as driving, and so does gear -1
        // at speed 0.5. Gear 3 is the only gear value checked.
        return powerGear == 3 || speed > 0.0;
    }

    @Override
    public String toString() {
        // Only battery, range, the legacy lock flag, climate and temperature are printed. Opening
        // states, gear, epb and speed are left out.
        return "VehicleStatus{" +
                "batteryPercentage=" + batteryPercentage + "%" +
                ", drivingRange=" + drivingRange + "km" +
                ", isLocked=" + isLocked +
                ", isClimateOn=" + isClimateOn +
                ", interiorTemp=" + interiorTemperature + "\uc9f8C" +
                '}';
    }
}
