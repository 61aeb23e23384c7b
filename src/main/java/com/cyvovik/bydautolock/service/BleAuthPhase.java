/*
 * Declares six constants naming the phases a BLE auth run can report.
 */
package com.cyvovik.bydautolock.service;

public enum BleAuthPhase {
    IDLE, RUNNING, STEP_RANDOM_EXCHANGE_OK, STEP_NEW_KEY_AUTH_OK, AUTH_PASS, FAILED
}
