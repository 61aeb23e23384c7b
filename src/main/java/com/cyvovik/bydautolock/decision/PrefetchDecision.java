package com.cyvovik.bydautolock.decision;

/**
 * Pure, framework-free policy deciding whether to prefetch the car status ahead of an approach or a
 * leave, or to skip. No Android deps, so it runs as a plain JUnit matrix.
 */
public final class PrefetchDecision {

    public static final double LOCK_BAND_MARGIN_DB = 6.0;

    private PrefetchDecision() {}

    public enum Event {
        /** BLE signal of the car reacquired. */
        REACQUIRED,
        /** signal trending stronger. */
        STRENGTHENING,
        /** signal keeps weakening. */
        WEAKENING_HELD,
        /** signal without a trend. */
        STATIONARY,
        /** no event. */
        NONE
    }

    public enum Action {
        /** prefetch ahead of an unlock on approach. */
        PREFETCH_APPROACH,
        /** prefetch to confirm a departure. */
        PREFETCH_LEAVE,
        /** no prefetch. */
        SKIP
    }

    /** Everything the decision needs. */
    public static final class Input {
        public Event event = Event.NONE;
        /** a step was counted recently. */
        public boolean stepsRecent;
        /** motion was detected recently. */
        public boolean motionRecent;
        /** an automatic fetch ran recently and can be reused. */
        public boolean recentAutoFetch;
        /** the signal is entering the lock band. */
        public boolean nearingLockBand;
        /** the signal is weakening right now. */
        public boolean weakeningNow;

        /**
         * Setters return this, so one Input can be built in a single chain.
         */
        public Input event(Event e) { this.event = e; return this; }
        public Input steps(boolean v) { this.stepsRecent = v; return this; }
        public Input motion(boolean v) { this.motionRecent = v; return this; }
        public Input recentAutoFetch(boolean v) { this.recentAutoFetch = v; return this; }
        public Input nearingLockBand(boolean v) { this.nearingLockBand = v; return this; }
        public Input weakeningNow(boolean v) { this.weakeningNow = v; return this; }
    }

    public static final class Decision {
        public final Action action;
        public final String reason;

        public Decision(Action action, String reason) {
            this.action = action;
            this.reason = reason;
        }

        @Override public String toString() { return action + "(" + reason + ")"; }
    }

    /**
     * Movement counts when either steps or motion were seen recently.
     */
    static boolean movement(Input i) {
        return i.stepsRecent || i.motionRecent;
    }

    /**
     * Checks run in a fixed order, and the first match wins: null input, then reuse of a recent
     * auto fetch, then the lock-band leave, then the event.
     */
    public static Decision decide(Input i) {
        if (i == null) {
            return new Decision(Action.SKIP, "입력 없음");
        }
        // a recent automatic fetch is reused instead of fetching again.
        if (i.recentAutoFetch) {
            return new Decision(Action.SKIP, "최근 자동조회 재사용(inflight)");
        }
        // entering the lock band while weakening, and not approaching, prefetches for the leave at once.
        if (i.nearingLockBand && i.weakeningNow && i.event != Event.REACQUIRED
                && i.event != Event.STRENGTHENING) {
            return new Decision(Action.PREFETCH_LEAVE,
                    "잠금대역 진입+약화 → 이탈확증용 상태 선점(즉발)");
        }
        switch (i.event) {
            case REACQUIRED:
                return new Decision(Action.PREFETCH_APPROACH, "BLE 재포착 → 해제 대비 프리페치(즉발)");
            case STRENGTHENING:
                // Strengthening without recent steps or motion is skipped rather than prefetched.
                if (movement(i)) {
                    return new Decision(Action.PREFETCH_APPROACH, "강화추세+이동 → 해제 대비 프리페치");
                }
                return new Decision(Action.SKIP, "강화추세지만 정지(반사/주머니?) → 헛발 방지");
            // A held weakening prefetches for the leave even without nearingLockBand.
            case WEAKENING_HELD:
                return new Decision(Action.PREFETCH_LEAVE, "약화추세 지속 → 이탈확증 창(60초) 유지");
            // STATIONARY and NONE both land here and skip.
            default:
                return new Decision(Action.SKIP, "추세 없음");
        }
    }
}
