/*
 * Polls RSSI over a GATT link on a self-rescheduling tick. Each tick either starts one read or,
 * while a read is pending, waits for it up to a two-second timeout before abandoning it. Callbacks
 * carry the token, epoch and sink captured when their read began, and they are ignored once the
 * token moves on, which happens on timeout, on stop and on each new read. start replaces any
 * earlier run unless the same epoch is already running, and accepted samples reach the sink tagged
 * with their epoch.
 */
package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.log.LogManager;

/**
 * Invariant-preserving GATT RSSI poll loop.
 *
 * <p>This engine keeps one tick chain, allows at most one read callback in flight, and lets
 * a later tick force progress if a callback goes silent.</p>
 */
public final class GattRssiPoller {

    public interface Clock {
        long nowMs();

        /** Cumulative ms the device spent in deep sleep; used for timeout diagnostics. */
        default long deepSleepMs() {
            return 0L;
        }
    }

    public interface RssiReader {
        boolean read(ConnectedRssiSink sink);
    }

    /** Single-shot callback sink used by BLE bridges for readRemoteRssi(). */
    public interface ConnectedRssiSink {
        void onRssi(int rssi);

        default void onFailed() {}
    }

    /** Accepted-sample sink after stale-callback and running checks. */
    public interface SampleSink {
        void onGattRssi(int rssi, long epoch);
    }

    /**
     * Example with periodMs 500 and a read starting at 0: the ticks at 500, 1000 and 1500 keep
     * waiting; the tick at 2000 sees waited 2000, abandons the read and logs ticks=4.
     */
    private static final long READ_TIMEOUT_MS = 2_000L;

    private final RssiPollScheduler scheduler;
    private final long periodMs;
    private final Clock clock;

    private boolean running = false;
    private RssiReader reader;
    private SampleSink sink;
    private Runnable tick;
    private long activeEpoch = -1L;
    private boolean readInFlight = false;
    private long readToken = 0L;
    private int inFlightTicks = 0;
    private long readStartedAtMs = 0L;
    private long readStartedSleepMs = 0L;

    public GattRssiPoller(RssiPollScheduler scheduler, long periodMs, Clock clock) {
        this.scheduler = scheduler;
        this.periodMs = periodMs;
        this.clock = clock;
    }

    public GattRssiPoller(RssiPollScheduler scheduler, long periodMs) {
        this(scheduler, periodMs, () -> System.currentTimeMillis());
    }

    public void start(long epoch, RssiReader reader, SampleSink sink) {
        // Restarting the epoch that is already running is a no-op, so repeated starts do not add
        // extra tick chains.
        if (running && epoch == activeEpoch) {
            return;
        }
        // stop cancels the old tick and bumps the token, so callbacks and ticks from the previous
        // run cannot touch the new one.
        stop();
        running = true;
        activeEpoch = epoch;
        this.reader = reader;
        this.sink = sink;
        // A fresh Runnable is stored here because cancel must be given the same instance that was
        // scheduled.
        tick = this::pollOnce;
        scheduler.schedule(periodMs, tick);
    }

    private void pollOnce() {
        if (!running) {
            return;
        }
        if (readInFlight) {
            inFlightTicks++;
            long waited = clock.nowMs() - readStartedAtMs;
            if (waited < READ_TIMEOUT_MS) {
                if (running) {
                    scheduler.schedule(periodMs, tick);
                }
                return;
            }
            readInFlight = false;
            // Bumping the token turns a late callback from the abandoned read into a no-op.
            readToken++;
            LogManager.logDev("OBS|GATT_READ|TIMEOUT|epoch=" + activeEpoch
                    + "|waitedMs=" + waited
                    + "|ticks=" + inFlightTicks
                    + "|sleptMs=" + (clock.deepSleepMs() - readStartedSleepMs));
            inFlightTicks = 0;
            if (!running) {
                return;
            }
            // Re-arm the chain below; the next tick starts a fresh read.
        } else {
            long epoch = activeEpoch;
            // Captured so each callback reports the epoch and sink of its own read, even after a
            // restart.
            SampleSink sinkAtStart = sink;
            RssiReader readerAtStart = reader;
            long token = ++readToken;
            readInFlight = true;
            inFlightTicks = 0;
            readStartedAtMs = clock.nowMs();
            readStartedSleepMs = clock.deepSleepMs();
            if (readerAtStart != null) {
                boolean started = readerAtStart.read(new ConnectedRssiSink() {
                    @Override public void onRssi(int rssi) {
                        // A token mismatch means the read was abandoned by a timeout or a stop, or
                        // a newer read has begun.
                        if (token != readToken) return;
                        readInFlight = false;
                        inFlightTicks = 0;
                        if (running && sinkAtStart != null) {
                            sinkAtStart.onGattRssi(rssi, epoch);
                        }
                    }

                    @Override public void onFailed() {
                        if (token != readToken) return;
                        readInFlight = false;
                        inFlightTicks = 0;
                    }
                });
                // A read that could not start is cleared at once, so the next tick tries again
                // instead of waiting out the timeout.
                if (!started) {
                    readInFlight = false;
                }
            } else {
                readInFlight = false;
            }
        }
        // This is also reached after a timeout, so that tick only re-arms the chain; the fresh
        // read starts on the following tick.
        if (running) {
            scheduler.schedule(periodMs, tick);
        }
    }

    public void stop() {
        running = false;
        readInFlight = false;
        inFlightTicks = 0;
        readToken++; // invalidate any in-flight callback
        if (tick != null) {
            scheduler.cancel(tick);
        }
        tick = null;
        reader = null;
        sink = null;
        // -1 marks that no run is active, matching the initial value.
        activeEpoch = -1L;
    }

    public boolean isRunning() {
        return running;
    }

    public long activeEpoch() {
        return activeEpoch;
    }
}
