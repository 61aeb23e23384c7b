package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.bydapi.WatchBleKeyFlowManager;

/**
 * Decides whether a BLE session end escalates the key flow to ERROR: only when
 * nothing is parked, nothing was suppressed, and the flow is neither ERROR nor IDLE.
 */
public final class BleSessionEndEscalationPolicy {

    private BleSessionEndEscalationPolicy() {}

    public static boolean shouldEscalateToErrorOnSessionEnd(
            WatchBleKeyFlowManager.FlowState state,
            long parkedGeneration,
            boolean alreadyRestSuppressed
    ) {
        // A nonzero parked generation means a parked command still owns the outcome, so the
        // session end does not escalate.
        if (parkedGeneration != 0) return false;
        if (alreadyRestSuppressed) return false;
        if (state == WatchBleKeyFlowManager.FlowState.ERROR) return false;
        // Every other state escalates, including READY, DONE and a null state.
        return state != WatchBleKeyFlowManager.FlowState.IDLE;
    }
}
