/*
 * Lists seven observation source labels, one constant per kind.
 */
package com.cyvovik.bydautolock.core.vnext;

public enum VnextObservationSource {
    ADV,
    GATT,
    AUDIO_BT,
    STEP,
    VEHICLE_STATUS,
    USER,
    SYSTEM
}
