package com.cyvovik.bydautolock.bydapi;

/** The REST rungs a door command can take once it has left BLE. */
public final class CommandTransportRouter {

    public enum Transport {
        /** Vehicle cloud, signed with the PIN typed at login. */
        REST_PIN,
        /** Vehicle cloud, signed with the control password that came with the watch key. */
        REST_WATCH_CONTROL_PWD
    }

    private CommandTransportRouter() {}
}
