/*
 * Spots Tick events that pushed the FAR-lock confirmation deadline later and decides, from a
 * caller-held count of such extensions, when a delay notice is due.
 */
package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.decision.sm.Event;
import com.cyvovik.bydautolock.decision.sm.State;

/** Policy helpers for visible departure-delay surfaces. */
final class DepartureDelayNoticePolicy {
    static final int NOTICE_AFTER_EXTENSIONS = 3;

    private DepartureDelayNoticePolicy() {
    }

    /** True only when a Tick has extended the FAR-lock confirmation deadline. */
    static boolean isExtension(Event event, State previous, State current) {
        return event instanceof Event.Tick
            && previous != null
            && current != null
            && previous.lockConfirmPending
            && current.lockConfirmPending
            && current.farConfirmDeadlineMs > previous.farConfirmDeadlineMs
            && current.departureCandidateKind != State.DepartureCandidateKind.NONE;
    }

    static boolean shouldNotify(int extensionCount, boolean noticePending) {
        // With the threshold of 3, counts 1 and 2 stay silent, while 3 or more notify unless a
        // notice is already pending.
        return !noticePending && extensionCount >= NOTICE_AFTER_EXTENSIONS;
    }
}
