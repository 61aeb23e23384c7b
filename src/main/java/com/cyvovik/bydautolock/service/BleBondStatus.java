/*
 * Declares four constants naming a BLE bond state, with UNKNOWN as the first.
 */
package com.cyvovik.bydautolock.service;

public enum BleBondStatus {
    UNKNOWN, NOT_BONDED, BONDING, BONDED
}
