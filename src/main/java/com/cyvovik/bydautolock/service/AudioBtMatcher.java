package com.cyvovik.bydautolock.service;

/**
 * Pure matcher for the configured Bluetooth audio device, plus fixed-offset
 * notification-id helpers. The kind label is diagnostic only.
 */
final class AudioBtMatcher {

    /** Result of the configured-device match. */
    static final class Match {
        final boolean matched;
        /** Diagnostic match kind: {@code mac}, {@code name}, or {@code none}. */
        final String kind;

        Match(boolean matched, String kind) {
            this.matched = matched;
            this.kind = kind;
        }

        boolean matches() {
            return matched;
        }
    }

    private AudioBtMatcher() {}

    /**
     * Decides if the configured BT device matches a device entry.
     * When {@code expectedMac} is non-empty it is matched case-insensitively
     * against the address and the name is ignored. When {@code expectedMac} is
     * empty the name is matched case-insensitively, only when both names are
     * non-empty. Values are trimmed before comparison.
     */
    static Match match(String deviceAddress, String deviceName,
                       String expectedMac, String expectedName) {
        // Values are trimmed; null stays null and counts as empty.
        String mac  = clean(expectedMac);
        String name = clean(expectedName);
        String deviceAddr = clean(deviceAddress);
        String deviceLabel = clean(deviceName);
        // A configured MAC takes over: when it is set and does not match, the name is never tried.
        if (!isEmpty(mac)) {
            if (!isEmpty(deviceAddr) && mac.equalsIgnoreCase(deviceAddr)) {
                return new Match(true, "mac");
            }
        } else if (!isEmpty(name)) {
            if (!isEmpty(deviceLabel) && name.equalsIgnoreCase(deviceLabel)) {
                return new Match(true, "name");
            }
        }
        return new Match(false, "none");
    }

    private static String clean(String value) {
        return value == null ? null : value.trim();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    // ---- Fixed-offset notification-id helpers ----
    // Each helper adds a distinct offset to `base`.

    /** Retry progress notification id. */
    static int retryProgressNotificationId(int base) {
        // Offsets 8, 9, 12, 13, 14 and 47 keep these ids apart for the same base. Credential-fix
        // ids count upward from base + 47.
        return base + 8;
    }

    /** Credential-fix notification id; negative fixUid counts as 0. */
    static int credentialFixNotificationId(int base, int fixUid) {
        // For example base 1000 with fixUid 3 gives 1050, and fixUid -2 gives 1047.
        return base + 47 + Math.max(0, fixUid);
    }

    /** Engine-off prompt notification id. */
    static int engineOffPromptNotificationId(int base) {
        return base + 9;
    }

    /** Departure lock-miss notification id. */
    static int departureLockMissNotificationId(int base) {
        return base + 14;
    }

    /** Departure delay notification id. */
    static int departureDelayNotificationId(int base) {
        return base + 12;
    }

    /** Unlock-miss notice notification id. */
    static int unlockMissNoticeNotificationId(int base) {
        return base + 13;
    }

    /**
     * A disconnected notice is dispatched only when BLE was connected and none
     * of the three suppressing conditions holds.
     */
    static boolean shouldDispatchDisconnected(boolean bleWasConnected,
                                              boolean suppressedWasReconnecting,
                                              boolean transientCmd,
                                              boolean suppressedUser) {
        // Any one suppressing condition alone blocks the notice.
        return bleWasConnected && !suppressedWasReconnecting && !transientCmd && !suppressedUser;
    }

}
