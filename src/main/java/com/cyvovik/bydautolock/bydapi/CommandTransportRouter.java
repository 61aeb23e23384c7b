package com.cyvovik.bydautolock.bydapi;

/** The ways a door or trunk command can reach the car. */
public final class CommandTransportRouter {

    public enum Transport {
        /** The phone's digital key over the GATT session. */
        BLE,
        /** Vehicle cloud, signed with the PIN typed at login. */
        REST_PIN,
        /** Vehicle cloud, signed with the control password that came with the watch key. */
        REST_WATCH_CONTROL_PWD
    }

    private CommandTransportRouter() {}
}
