package com.cyvovik.bydautolock.bydapi;

import java.util.List;

/** Why a command left BLE, and the REST rungs it may try instead. */
public final class TransportAuthority {

    public enum Reason {
        /** No digital key is stored. */
        NO_BLE_KEY,
        /** The BLE session did not reach READY in time. */
        BLE_NOT_READY,
        /** The BLE session failed or ended while the command was on it. */
        BLE_FAILED
    }

    /** Ordered REST rungs and the reason the ladder was built. */
    public static final class RestLadder {
        public final List<CommandTransportRouter.Transport> rungs;
        public final Reason terminalReason;

        public RestLadder(List<CommandTransportRouter.Transport> rungs, Reason terminalReason) {
            this.rungs = rungs;
            this.terminalReason = terminalReason;
        }
    }

    private TransportAuthority() {}
}
