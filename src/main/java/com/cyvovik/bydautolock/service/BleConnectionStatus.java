/*
 * Declares four constants naming BLE link states, from DISCONNECTED through READY.
 */
package com.cyvovik.bydautolock.service;

public enum BleConnectionStatus {
    DISCONNECTED, CONNECTING, CONNECTED, READY
}
