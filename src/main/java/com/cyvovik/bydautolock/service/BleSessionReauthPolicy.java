/*
 * Sorts BLE responses and auth-domain frames during a session, using BydBleCodec predicates and
 * parsers. Budget gives a claim keyed by command id that only moves forward.
 */
package com.cyvovik.bydautolock.service;

import com.cyvovik.bydblekeycontrol.blecodec.BydBleCodec;

public final class BleSessionReauthPolicy {
    private BleSessionReauthPolicy() {}

    /**
     * An auth-domain frame counts as foreign only while a hold is active, no trigger is pending
     * and the phone is not authed.
     */
    public static boolean isForeignAuthFrame(byte[] frame,
                                             boolean holdActive,
                                             boolean pendingTrigger,
                                             boolean phoneAuthed) {
        return holdActive && !pendingTrigger && !phoneAuthed
                && BydBleCodec.isAuthDomainFrame(frame);
    }

    public enum Verdict {
        EXPECTED_CONTROL,
        SESSION_AUTH_REJECT,
        UNROUTED_CONTROL_REJECT,
        AUTH_DOMAIN_FRAME,
        CONTROL_MISMATCH
    }

    /**
     * Order matters: first the optional auth-domain gate, then the two reject shapes, and only
     * then the parsed fields. Anything other than type 0x24, command 0xE5 and the expected control
     * code is CONTROL_MISMATCH.
     */
    public static Verdict classify(byte[] response, int expectedControl,
                                   boolean checkAuthDomainGate) {
        if (checkAuthDomainGate && BydBleCodec.isAuthDomainFrame(response)) {
            return Verdict.AUTH_DOMAIN_FRAME;
        }
        if (BydBleCodec.isSessionAuthReject(response)) return Verdict.SESSION_AUTH_REJECT;
        if (BydBleCodec.isUnroutedControlReject(response)) return Verdict.UNROUTED_CONTROL_REJECT;
        int type = BydBleCodec.parseResponseType(response);
        int cmd = BydBleCodec.parseResponseCommandType(response);
        int control = BydBleCodec.parseControlCode(response);
        boolean routedControl = type == 0x24 && cmd == 0xE5;
        if (routedControl && control == expectedControl) return Verdict.EXPECTED_CONTROL;
        return Verdict.CONTROL_MISMATCH;
    }


    public static final class Budget {
        private long claimedForCommandId = 0L;
        public boolean claim(long commandId) {
            // Ids must be positive and strictly increasing. After claiming 5, a second claim of 5
            // or a claim of 4 fails, while 6 succeeds.
            if (commandId <= 0 || commandId <= claimedForCommandId) return false;
            claimedForCommandId = commandId;
            return true;
        }
        public boolean isClaimed(long commandId) {
            return commandId != 0 && claimedForCommandId == commandId;
        }
    }
}
