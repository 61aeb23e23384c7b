package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.decision.sm.Event;

/**
 * Decides whether a silent BLE termination must escalate to the REST command.
 * Only LOCK escalates; every other command kind does not.
 */
public final class BleSilentTerminationPolicy {

    private BleSilentTerminationPolicy() {
    }

    /**
     * @return true when the terminated command is a LOCK (escalate to REST).
     */
    public static boolean restFallbackOnSilentTermination(Event.CommandKind kind) {
        // A null kind does not escalate.
        return kind == Event.CommandKind.LOCK;
    }
}
