/*
 * Tracks whether advertising or a GATT link supplies proximity samples, and decides what a
 * signal-lost timer bound to an epoch should do. Each switch of source bumps epoch, so GATT
 * samples and timers bound to an older epoch are rejected. While GATT holds authority, accepted
 * samples refresh lastGattSampleMs, and the signal-lost timeout is measured from that time.
 */
package com.cyvovik.bydautolock.service;

public final class ProximitySourceAuthority {

    public enum Source { ADVERTISING, GATT }

    public static final class SignalLostAction {
        public enum Kind { FIRE, RECHECK_AFTER, STOP }

        /**
         * FIRE and STOP are shared instances. Only RECHECK_AFTER carries a delay, so it is created
         * per call.
         */
        private static final SignalLostAction FIRE = new SignalLostAction(Kind.FIRE, 0L);
        private static final SignalLostAction STOP = new SignalLostAction(Kind.STOP, 0L);

        private final Kind kind;
        private final long delayMs;

        private SignalLostAction(Kind kind, long delayMs) {
            this.kind = kind;
            this.delayMs = delayMs;
        }

        static SignalLostAction fire() {
            return FIRE;
        }

        static SignalLostAction recheckAfter(long delayMs) {
            return new SignalLostAction(Kind.RECHECK_AFTER, delayMs);
        }

        static SignalLostAction stop() {
            return STOP;
        }

        public boolean isFire() {
            return kind == Kind.FIRE;
        }

        public boolean isRecheck() {
            return kind == Kind.RECHECK_AFTER;
        }

        public boolean isStop() {
            return kind == Kind.STOP;
        }

        public long delayMs() {
            return delayMs;
        }

        public Kind kind() {
            return kind;
        }
    }

    private volatile Source authority = Source.ADVERTISING;
    private volatile long epoch = 0L;

    private volatile long gattSinceMs = 0L;
    private volatile long lastGattSampleMs = 0L;

    /**
     * Repeated ready calls while already on GATT change nothing, so epoch and sample times stay
     * put.
     */
    public void onGattReady(long nowMs) {
        if (authority != Source.GATT) {
            authority = Source.GATT;
            gattSinceMs = nowMs;
            lastGattSampleMs = nowMs;
            epoch++;
        }
    }

    public void onGattGone() {
        if (authority != Source.ADVERTISING) {
            authority = Source.ADVERTISING;
            epoch++;
        }
    }

    public void onGattSampleAccepted(long nowMs) {
        if (authority == Source.GATT) {
            lastGattSampleMs = nowMs;
        }
    }

    public long gattSampleAgeMs(long nowMs) {
        // Returns -1 when no GATT sample time has been recorded yet. The field is never reset, so
        // after onGattGone the last value remains.
        return lastGattSampleMs > 0 ? (nowMs - lastGattSampleMs) : -1L;
    }

    public boolean acceptsAdvSample() {
        return authority == Source.ADVERTISING;
    }

    public boolean acceptsGattSample(long boundEpoch) {
        return authority == Source.GATT && boundEpoch == epoch;
    }

    public boolean shouldFireSignalLost(long boundEpoch, long nowMs, long timeoutMs) {
        if (boundEpoch != epoch) {
            return false;
        }
        // With advertising in charge, a current-epoch timer fires at once without checking sample
        // age.
        if (authority == Source.ADVERTISING) {
            return true;
        }
        return (nowMs - lastGattSampleMs) >= timeoutMs;
    }

    public SignalLostAction nextSignalLostAction(
            long boundEpoch, long nowMs, long timeoutMs, long recheckFloorMs) {
        if (shouldFireSignalLost(boundEpoch, nowMs, timeoutMs)) {
            return SignalLostAction.fire();
        }
        if (authority == Source.GATT && boundEpoch == epoch) {
            // Example: timeout 10000, last sample 7000 ms ago, floor 5000. Remaining 3000 is below
            // the floor, so recheck after 3000. With remaining 8000 the floor 5000 is used.
            long remaining = timeoutMs - (nowMs - lastGattSampleMs);
            return SignalLostAction.recheckAfter(
                    remaining > 0 && remaining < recheckFloorMs ? remaining : recheckFloorMs);
        }
        // Reached only with a stale epoch.
        return SignalLostAction.stop();
    }

    public Source authority() {
        return authority;
    }

    public long epoch() {
        return epoch;
    }
}
