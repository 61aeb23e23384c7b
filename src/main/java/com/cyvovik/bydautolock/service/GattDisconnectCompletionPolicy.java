/*
 * Decides whether a pending disconnect should close: never for a stale session, at once on
 * completion, otherwise only once the elapsed time reaches the fallback window.
 */
package com.cyvovik.bydautolock.service;

/** Pure close decision for disconnect completion/bounded fallback. */
public final class GattDisconnectCompletionPolicy {

    private GattDisconnectCompletionPolicy() {
    }

    public static boolean shouldClose(
            boolean completion,
            long elapsedMs,
            long fallbackMs,
            boolean freshSession) {
        if (!freshSession) {
            return false;
        }
        if (completion) {
            return true;
        }
        // Example: with fallbackMs 3000, an elapsed time of 3000 closes and 2999 does not.
        return elapsedMs >= fallbackMs;
    }
}
