package com.cyvovik.bydautolock.service;

/** BLE connection state machine states. */
public enum ConnectionState {
    /**
     * Reordering constants changes their ordinal values and compareTo results.
     */
    IDLE,
    BONDING,
    CONNECTING,
    CONNECTED,
    READY,
    AUTH,
    PASSED,
    DISCONNECTED
}
