package com.cyvovik.bydautolock.service;

/** Execution guards extracted out of the service host. */
public final class RemoteCommandGuardPolicy {

    private RemoteCommandGuardPolicy() {
    }

    /**
     * Rest-only predicate: without a latch always true, otherwise decided
     * by {@link BleConnectEconomy#skipBleForStaleAdv}.
     */
    public static boolean doorRestOnlyNow(boolean latched, boolean restPending,
                                          boolean connHasAdv, long lastAdvMs,
                                          long nowMs, boolean gattLinkUp) {
        if (!latched) {
            return true;
        }
        return BleConnectEconomy.skipBleForStaleAdv(restPending, connHasAdv,
                lastAdvMs, nowMs, gattLinkUp);
    }

    /**
     * Whether the auto-rest-lock memory still holds: the lock time must be
     * set and equal to the kept time, the auto-lock not consumed, and
     * neither the earlier handoff nor the last unlock after the last
     * handoff.
     */
    public static boolean autoRestLockSpentHolds(long lockMs,
                                                 long keepFromMs,
                                                 long lastHandoffMs,
                                                 long handoffBeforeFirstLockMs,
                                                 long lastUnlockMs,
                                                 boolean automaticLockConsumed) {
        // Long.MIN_VALUE marks no lock and a negative keep time means unset. Any lock other than
        // the kept one ends the memory.
        if (lockMs == Long.MIN_VALUE || keepFromMs < 0L || lockMs != keepFromMs) {
            return false;
        }
        if (automaticLockConsumed) {
            return false;
        }
        // Equal times pass here and in the unlock check below, so only a strictly later handoff or
        // unlock ends the memory.
        if (handoffBeforeFirstLockMs > lastHandoffMs) {
            return false;
        }
        return lastUnlockMs <= lastHandoffMs;
    }

    // ─── Contextual-relock predicates ────────

    /**
     * Whether a trunk close releases the app trunk latch: both times set,
     * the close not older than the open, and the later reading older than
     * the close.
     */
    public static boolean releasesAppTrunkLatch(long closedAtMs, long openedAtMs, long readAtMs) {
        // A close at the same instant as the open still counts; readAtMs must be strictly older
        // than the close.
        if (closedAtMs <= 0 || openedAtMs <= 0 || closedAtMs < openedAtMs) {
            return false;
        }
        return readAtMs < closedAtMs;
    }

    /** Whether a command code spends the open auto-rest latch. */
    public static boolean spendsAutoRestLock(int code) {
        return code == 5005 || code == 5011;
    }

    /**
     * Whether the app-latch fact can be trusted: it must be set, and is
     * trusted when no car trunk reading exists, when it is newer than that
     * reading, or when a trunk close was seen after that reading.
     */
    public static boolean trunkLatchTrustedForDirection(long latchMs,
            long lastTrunkCarMs, long lastTrunkClosedMs) {
        if (latchMs <= 0L) {
            return false;
        }
        if (lastTrunkCarMs <= 0L) {
            return true;
        }
        // A latch at the same instant as the car reading is not trusted unless a later close was
        // seen.
        return latchMs > lastTrunkCarMs || lastTrunkClosedMs > lastTrunkCarMs;
    }
    /**
     * Whether the trunk-open snapshot is usable: a car reading exists and
     * no close was seen after it.
     */
    public static boolean trunkOpenMemoryUsable(long lastTrunkCarMs,
            long lastTrunkClosedMs) {
        // A close stamped at the same instant as the reading makes the snapshot unusable.
        return lastTrunkCarMs > 0L && lastTrunkClosedMs < lastTrunkCarMs;
    }

}
