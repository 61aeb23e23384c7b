/*
 * Static rules for when to spend or skip a BLE connect around REST commands. They judge whether a
 * REST failure reached the vehicle, gate an immediate BLE retry, veto prewarm retries on a low
 * charge, pull the rate-limit anchor back after a weak retry, and skip BLE when the advertisement
 * is stale. Two small synchronized histories, AdvOnlyTrend and AdvEmaHistory, keep time-bounded
 * RSSI and EMA samples for trend and look-back queries.
 */
package com.cyvovik.bydautolock.service;

import java.util.ArrayDeque;

public final class BleConnectEconomy {
    private BleConnectEconomy() {}

    static final int VEHICLE_NETWORK_WEAK_CODE = 6002;

    /**
     * True only for transport trouble: a reason that starts with Network error, one
     * FailureAlertText classifies as NETWORK, or one carrying server code
     * VEHICLE_NETWORK_WEAK_CODE. A null reason gives false.
     */
    public static boolean restDidNotReachVehicle(String reason) {
        if (reason == null) return false;
        // These prefixes are polling and control failures. They are checked before the network
        // tests, so such reasons never count as failing to reach the vehicle.
        if (reason.startsWith("폴링 중 오류: ") || reason.startsWith("폴 오류: ")
                || reason.startsWith("제어 실패: ") || reason.startsWith("제어 시간 초과")) {
            return false;
        }
        if (reason.startsWith("Network error")) return true;
        return FailureAlertText.classify(reason) == FailureAlertText.Cause.NETWORK
                || FailureAlertText.serverCode(reason) == VEHICLE_NETWORK_WEAK_CODE;
    }

    public static boolean bleRetryAfterRestDirect(boolean allowImmediateBleRetry,
                                                  boolean restDeliveredDirect,
                                                  boolean verifyInFlight,
                                                  boolean bleAdvFresh,
                                                  boolean stillConnected) {
        return allowImmediateBleRetry
                && restDeliveredDirect
                && !verifyInFlight
                && bleAdvFresh
                && stillConnected;
    }

    public static String prewarmRetryVeto(boolean prewarmEnabled,
                                          boolean bleConnected,
                                          Double soc,
                                          int socMinPercent) {
        // Null means no veto. A missing state of charge vetoes just like one below socMinPercent.
        // For example, soc 19.5 with a minimum of 20 gives WEAK_RETRY, while 20.0 gives null.
        if (!prewarmEnabled || bleConnected) return null;
        return (soc == null || soc < socMinPercent) ? "WEAK_RETRY" : null;
    }

    /**
     * Adds one veto to the five-flag overload: no BLE retry when the REST result already proved
     * the vehicle reachable.
     */
    public static boolean bleRetryAfterRestDirect(boolean allowImmediateBleRetry,
                                                  boolean restDeliveredDirect,
                                                  boolean verifyInFlight,
                                                  boolean bleAdvFresh,
                                                  boolean stillConnected,
                                                  boolean restResultProvedVehicleReachable) {
        return bleRetryAfterRestDirect(allowImmediateBleRetry, restDeliveredDirect,
                verifyInFlight, bleAdvFresh, stillConnected) && !restResultProvedVehicleReachable;
    }

    /**
     * Only ever moves the anchor earlier. Example: now 100000 and duration 60000 give collapsed
     * 45000. An anchor of 90000 becomes 45000, so a limit measured from the anchor ends at 105000,
     * which is WEAK_RETRY_REENTRY_MS from now. An anchor of 30000 stays as it is.
     */
    public static long rateLimitAnchorAfterWeakRetry(long lastRssiTripAtMs, long nowMs, long rateLimitDurationMs) {
        long collapsed = nowMs - rateLimitDurationMs + WEAK_RETRY_REENTRY_MS;
        return lastRssiTripAtMs > collapsed ? collapsed : lastRssiTripAtMs;
    }

    public static boolean skipBleForStaleAdv(boolean enabled, boolean parked, long advSeenMs,
                                             long nowMs, boolean restDelivered,
                                             boolean gattUnstable, boolean restReachedVehicle) {
        // This overload applies the stale-advertisement test only when GATT is unstable and REST
        // did not reach the vehicle.
        if (!(gattUnstable && !restReachedVehicle)) return false;
        return skipBleForStaleAdv(enabled, parked, advSeenMs, nowMs, restDelivered);
    }

    public static boolean skipBleForStaleAdv(boolean enabled, boolean parked, long advSeenMs,
                                             long nowMs, boolean restDelivered) {
        if (!enabled || !parked || !restDelivered) return false;
        // Skips unless the advertisement was seen, is not in the future and is at most
        // COMMAND_ADV_FRESH_MS old. Example: seen at 5000 and now 15000 gives age 10000, still
        // fresh, so no skip; at now 15001 it skips. advSeenMs 0 always skips once the earlier
        // gates pass.
        return !(advSeenMs > 0 && nowMs >= advSeenMs
                && (nowMs - advSeenMs) <= COMMAND_ADV_FRESH_MS);
    }


    public static final long COMMAND_ADV_FRESH_MS = 10_000L;
    public static final long WEAK_RETRY_REENTRY_MS = 5_000L;

    /**
     * Keeps RSSI samples for keepMs. Each sample carries its session seed time, so rise queries
     * compare samples of one session only, and only those taken SETTLE_MS or more after the seed.
     */
    public static final class AdvOnlyTrend {
        // Each sample: {timestamp, rssi, settled (1/0), session seed timestamp}
        private final ArrayDeque<double[]> q = new ArrayDeque<>();
        private final long keepMs;
        private long lastMs = 0L;
        private long seedMs = 0L;

        public static final long SETTLE_MS = 3000L;

        public AdvOnlyTrend(long keepMs) { this.keepMs = keepMs; }

        public synchronized void add(long now, double rssi, boolean sessionBreak) {
            // A new session starts on the first sample, when the clock goes backwards, or on an
            // explicit break. Later samples keep that seed.
            if (lastMs == 0L || now < lastMs || sessionBreak) seedMs = now;
            lastMs = now;
            // Settled flag example: with seed 1000, a sample at 3999 is unsettled and one at 4000
            // is settled.
            q.addLast(new double[]{now, rssi, (now - seedMs >= SETTLE_MS) ? 1 : 0, seedMs});
            long cut = now - keepMs;
            while (!q.isEmpty() && q.peekFirst()[0] < cut) q.pollFirst();
        }

        // Rise from the newest settled sample at or before nowMs back to the latest settled
        // sample of the same session lying in [sinceMs, nowMs - minSpanMs].
        public synchronized Double riseOver(long sinceMs, long nowMs, long minSpanMs) {
            // A non-positive sinceMs means there is no reference point, so it returns null.
            if (sinceMs <= 0L) return null;
            double[] latest = null;
            for (double[] s : q) {
                if (s[0] <= nowMs) latest = s;
            }
            // No rise is reported until the newest sample at or before nowMs is settled.
            if (latest == null || latest[2] < 1.0) return null;
            double[] base = null;
            for (double[] s : q) {
                double t = s[0];
                // The last match wins, so the base is the newest qualifying sample nearest nowMs -
                // minSpanMs. Example: latest at 10000 with -60 and minSpanMs 2000 means the base
                // must lie at or before 8000; a base at 7500 with -66 gives a rise of 6.
                if (!(t < sinceMs) && !(t > nowMs - minSpanMs) && !(s[2] < 1.0) && s[3] == latest[3]) {
                    base = s;
                }
            }
            return base != null ? Double.valueOf(latest[1] - base[1]) : null;
        }

        public synchronized boolean risingSince(long sinceMs, long nowMs, long minSpanMs, double minRise) {
            Double rise = riseOver(sinceMs, nowMs, minSpanMs);
            return rise != null && rise >= minRise;
        }
    }

    /**
     * Stores each EMA as raw double bits next to its timestamp, so a single long[] deque holds
     * both.
     */
    public static final class AdvEmaHistory {
        private final ArrayDeque<long[]> q = new ArrayDeque<>();
        private final long keepMs;
        public AdvEmaHistory(long keepMs) { this.keepMs = keepMs; }
        public synchronized void add(long t, double ema) {
            q.addLast(new long[]{t, Double.doubleToLongBits(ema)});
            long cutoff = t - keepMs;
            while (!q.isEmpty() && q.peekFirst()[0] < cutoff) q.pollFirst();
        }
        /**
         * Returns the newest EMA at or before now - ago that is still within keepMs of now, else
         * null. When ago exceeds keepMs, no entry can match, so the result is null.
         */
        public synchronized Double emaAgo(long now, long ago) {
            long target = now - ago;
            long oldest = now - keepMs;
            Double r = null;
            for (long[] e : q) {
                if (e[0] >= oldest && e[0] <= target) r = Double.longBitsToDouble(e[1]);
            }
            return r;
        }
        public synchronized int size() { return q.size(); }
    }
}
