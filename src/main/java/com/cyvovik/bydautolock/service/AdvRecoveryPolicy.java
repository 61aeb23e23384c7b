/*
 * Makes a stateless yes-or-no choice about a single recovery rescan. Each guard is checked in
 * order and any failing one returns NO_RECOVERY; RESCAN results only when every guard passes.
 */
package com.cyvovik.bydautolock.service;

/**
 * Decides when to ask for one targeted recovery scan.
 */
public final class AdvRecoveryPolicy {
    public enum Decision { NO_RECOVERY, RESCAN }

    private AdvRecoveryPolicy() {}

    public static Decision decide(boolean enabled, boolean bleOperationBusy,
                                  boolean targetBleVisible, boolean droppedRecently,
                                  long lastAdvRecoveryMs, long nowMs,
                                  long cooldownMs, long lastRecoveryEntryMs,
                                  long recoveryGapMs) {
        if (!enabled) return Decision.NO_RECOVERY;
        if (bleOperationBusy) return Decision.NO_RECOVERY;
        if (droppedRecently) return Decision.NO_RECOVERY;
        if (!targetBleVisible) return Decision.NO_RECOVERY;
        // A timestamp of 0 or less means no earlier event, so that gap check is skipped. For
        // example, last 10000, now 14000 and cooldown 5000 give 4000 < 5000, so no rescan.
        if (lastAdvRecoveryMs > 0 && nowMs - lastAdvRecoveryMs < cooldownMs) return Decision.NO_RECOVERY;
        if (lastRecoveryEntryMs > 0 && nowMs - lastRecoveryEntryMs < recoveryGapMs) return Decision.NO_RECOVERY;
        return Decision.RESCAN;
    }
}
