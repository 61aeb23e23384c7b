package com.cyvovik.bydautolock.storage;

/**
 * Which stored secret a REST door or climate command can be signed with. The PIN typed at login
 * wins over the control password that came with the watch key.
 */
public final class VehicleKeyResolver {

    public enum DoorCredentialMode { PIN, WATCH_CONTROL_PWD, NONE }

    private VehicleKeyResolver() {}

    /** Null and blank values count as missing. */
    public static DoorCredentialMode resolveDoorCredentialMode(String pin, String watchControlPwd) {
        if (!isBlank(pin)) return DoorCredentialMode.PIN;
        if (!isBlank(watchControlPwd)) return DoorCredentialMode.WATCH_CONTROL_PWD;
        return DoorCredentialMode.NONE;
    }

    /**
     * REST control needs a PIN or a watch control password. Lock, unlock and climate use the same
     * rule, so {@code locking} does not change the answer.
     */
    public static boolean restControlEligible(DoorCredentialMode mode, boolean locking) {
        return mode != null && mode != DoorCredentialMode.NONE;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
