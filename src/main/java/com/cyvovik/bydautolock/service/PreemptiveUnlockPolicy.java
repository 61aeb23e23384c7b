package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.model.VehicleStatus;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Preemptive-unlock policy: the step ledger, dormancy band and
 * arm/disarm rules, kept free of service state so the fire/no-fire
 * decisions can be tested on the JVM.
 */
public final class PreemptiveUnlockPolicy {

    /** Length of the sliding window in which steps are counted. */
    public static final long STEP_WINDOW_MS = 30_000L;

    /** How recent the last strengthening must be for a frame to count. */
    public static final long STRENGTHEN_RECENT_MS = 4_000L;

    /**
     * Preempt reserve: the lead is derived from the unlock/lock gap minus
     * this reserve and capped at {@link #PREEMPT_MAX_DB}.
     */
    public static final int GAP_RESERVE_DB = 6;

    /** Top of the preempt lead band: offsetDb = clamp(gap - G, 0..4). */
    public static final int PREEMPT_MAX_DB = 4;

    /** Minimum steps in the window before an arrival may fire. */
    public static final int EDGE_MIN_STEPS = 5;

    /** Minimum steps in the window for the stale-near re-arm. */
    public static final int REARM_MIN_STEPS = 3;

    /** Time since the NEAR edge after which a NEAR state counts as stale. */
    public static final long STALE_NEAR_MS = 15_000L;

    /** Distance in dB of the departure line below a threshold. */
    public static final int DEPARTED_MARGIN_DB = 5;

    /**
     * Forces the strength gate deterministically in JVM tests; null in
     * production.
     */
    static volatile Boolean TEST_FORCE = null;

    // ── Ledger state (all under the object monitor) ────────────────
    private boolean lockedBySelf;     // last auto-lock was self-caused
    private boolean armed;            // self-lock after a ride
    private boolean departed;
    private boolean bandRun;          // ema reached the effective line while armed and departed
    private boolean rearmUsed;
    private final ArrayDeque<Long> steps = new ArrayDeque<>();
    private boolean lastWeakening;
    private long lastConfirmedLossMs;
    private boolean rideSeen;
    private String lastRideBy = "-";  // which ride source was seen last
    private String bindingKey = "";
    private String lastHold = "";     // last hold reason, for diagnostics
    private Runnable changeListener;

    public synchronized boolean isRideSeen() { return rideSeen; }

    public synchronized boolean isLockedBySelf() { return lockedBySelf; }

    public synchronized boolean isArmed() { return armed; }

    public synchronized boolean isDeparted() { return departed; }

    public synchronized boolean isBandRun() { return bandRun; }

    public synchronized boolean isRearmUsed() { return rearmUsed; }

    public synchronized String lastHold() { return lastHold; }

    /**
     * Effective approach threshold: {@code unlock - offsetDb} when every
     * gate passes, otherwise the user unlock threshold. Records the reason
     * for holding in {@code lastHold}.
     */
    public synchronized double effectiveThreshold(Frame f) {
        // The offset is computed before the test override, so forced runs still get the real line,
        // but they skip the band-run latch and never touch lastHold.
        int off = offsetDb(f.unlock, f.lock, f.tripped);
        double T = f.unlock - off;
        if (TEST_FORCE != null) {
            return !TEST_FORCE || off <= 0 ? f.unlock : T;
        }
        // No lead: the user unlock threshold applies.
        if (off == 0) {
            return holdD("F", f.unlock);
        }
        // Reaching the effective line while armed and departed starts the band run.
        if (armed && departed && !bandRun && f.ema >= T) {
            bandRun = true;
        }
        // Only the band between the effective line and the user unlock is considered.
        if (f.ema < T || f.ema >= f.unlock) {
            return holdD("F", f.unlock);
        }
        if (!f.approachFromOutside) {
            return holdD("F_RUN", f.unlock);
        }
        // Strength gate
        if (!lockedBySelf) {
            return holdD("A_NO_LOCK", f.unlock);
        }
        if (!armed) {
            return holdD("A_NOT_ARMED", f.unlock);
        }
        if (!departed) {
            return holdD("A_NOT_DEPARTED", f.unlock);
        }
        if (!bandRun) {
            return holdD("A_NO_RUN", f.unlock);
        }
        // The key must equal the one stored at the last confirmed lock or restore. Both sides
        // default to "", so two empty keys match.
        if (!bindingKey.equals(f.bindingKey)) {
            return holdD("A_BINDING", f.unlock);
        }
        if (!"GATT".equals(f.src)) {
            return holdD("S_SRC", f.unlock);
        }
        if (!"GATT".equals(f.prevSrc)) {
            return holdD("S_PREV", f.unlock);
        }
        if (f.raw < T) {
            return holdD("S_RAW", f.unlock);
        }
        if (f.seeded) {
            return holdD("S_SEED", f.unlock);
        }
        if (!f.gattAuthenticated) {
            return holdD("S_AUTH", f.unlock);
        }
        // A strengthening time of 0 or below counts as never seen. An age of exactly 4000 ms still
        // passes.
        if (f.weakening
                || f.lastStrengtheningMs <= 0L
                || f.now - f.lastStrengtheningMs > STRENGTHEN_RECENT_MS) {
            return holdD("C", f.unlock);
        }
        // This does not prune, so the count is as of the last onFrame/onStep call.
        if (steps.size() < EDGE_MIN_STEPS) {
            return holdD("D", f.unlock);
        }
        if (!f.approachEvidence || !f.approachStrengthening) {
            return holdD("D_LEDGER", f.unlock);
        }
        if (f.audioBt) {
            return holdD("E_BT", f.unlock);
        }
        if (f.movingFresh) {
            return holdD("E_MOVING", f.unlock);
        }
        if (f.commandInFlight) {
            return holdD("E_CMD", f.unlock);
        }
        if (!f.autoUnlockEnabled) {
            return holdD("E_DISABLED", f.unlock);
        }
        if (f.masterPaused) {
            return holdD("E_PAUSED", f.unlock);
        }
        if (f.lastProximityNear) {
            return holdD("E_NEAR", f.unlock);
        }
        if (f.unlockFenced) {
            return holdD("E_FENCED", f.unlock);
        }
        if (f.authoritativeUnlocked) {
            return holdD("E_UNLOCKED", f.unlock);
        }
        if (f.loiterMode) {
            return holdD("E_LOITER", f.unlock);
        }
        // An empty lastHold marks that the lead was granted on this frame.
        lastHold = "";
        return T;
    }

    private double holdD(String reason, double t) {
        lastHold = reason;
        return t;
    }

    // ── Ledger mutations ───────────────────────────────────────────

    /** A change of the weakening direction discards the counted steps. */
    public synchronized void onFrame(boolean weakening, long nowMs) {
        // Pruning runs before the direction check, so a frame with no direction change still ages
        // out old steps. lastWeakening starts false, so the first weakening frame clears the
        // window.
        pruneSteps(nowMs);
        if (weakening != lastWeakening) {
            steps.clear();
            lastWeakening = weakening;
        }
    }

    /**
     * Records a step beat in the sliding window.
     *
     * @param silent the beat is not credited as a step
     */
    public synchronized void onStep(long nowMs, boolean silent) {
        pruneSteps(nowMs);
        if (silent) {
            return;
        }
        // Silent beats still prune the window above, but they add nothing.
        steps.addLast(nowMs);
    }

    /** Discards the counted steps and the confirmed-loss time. */
    public synchronized void onReacquire() {
        steps.clear();
        lastConfirmedLossMs = 0L;
    }

    public synchronized int steps30() {
        return steps.size();
    }

    private void pruneSteps(long nowMs) {
        final long cutoff = nowMs - STEP_WINDOW_MS;
        Iterator<Long> it = steps.iterator();
        while (it.hasNext()) {
            long t = it.next();
            // Only steps in [now - 30000, now] are kept; with now 100000 that is 70000..100000.
            // Timestamps after now are dropped, so a clock that jumps back empties the window.
            if (t < cutoff || t > nowMs) {
                it.remove();
            }
        }
    }

    /** Ride event; remembers its source. */
    public synchronized void onRide(String by) { rideSeen = true; lastRideBy = by != null ? by : "-"; }

    /**
     * Confirmed auto-lock. Returns "NONE" when the lock was not
     * self-caused, "ARM" when a ride was seen before it, else "SELF_LOCK".
     */
    public synchronized String onAutoLockConfirmed(String binding, boolean selfCaused, boolean arrived,
                                                   boolean returned, boolean interrupted, long nowMs) {
        // Every confirmed lock consumes the ride flag, whether or not it counts as a self-lock.
        boolean hadRide = rideSeen;
        rideSeen = false;
        boolean selfLock = selfCaused && !arrived && !returned && !interrupted;
        lockedBySelf = selfLock;
        armed = selfLock && hadRide;
        long lossMs = lastConfirmedLossMs;
        lastConfirmedLossMs = 0L;
        // A confirmed loss at or before this lock already counts as the departure.
        departed = selfLock && lossMs > 0L && nowMs >= lossMs;
        bandRun = false;
        rearmUsed = false;
        bindingKey = binding != null ? binding : "";
        // This fires before the return, so a "NONE" result also reaches the listener.
        fireChange();
        if (!selfLock) {
            lastRideBy = "-";
            return "NONE";
        }
        return armed ? "ARM" : "SELF_LOCK";
    }

    public synchronized String lastRideBy() {
        return lastRideBy;
    }

    /** Unlock effect: forgets the ride and disarms everything. */
    public synchronized void onUnlockEffect() { rideSeen = false; lastRideBy = "-"; disarmAll(); }

    /** Marks the departure, only after a self-caused lock. */
    public synchronized void onDeparted(String by) { if (lockedBySelf) departed = true; }

    /** The window is over — disarm. */
    public synchronized void onEdge() {
        // The listener is notified only when this call actually disarms.
        boolean was = armed;
        armed = false;
        bandRun = false;
        rearmUsed = false;
        if (was) fireChange();
    }

    /** Far re-confirmation: disarms if the band run already happened. */
    public synchronized void onFarReconfirm() {
        boolean was = armed;
        // Without a band run, armed survives; clearing bandRun means the band must be entered
        // again before it can disarm.
        if (bandRun) {
            armed = false;
        }
        bandRun = false;
        if (was && !armed) {
            fireChange();
        }
    }

    public synchronized void noteConfirmedLoss(long observedMs) { lastConfirmedLossMs = observedMs; }

    /** Whether a confirmed-loss time is still carried. */
    public synchronized boolean hasCarriedLossCandidate() {
        return lastConfirmedLossMs > 0L;
    }

    /**
     * Loss of the car: disarms if the band run already happened; a
     * confirmed loss also counts as departure.
     */
    public synchronized void onLost(boolean confirmed) {
        boolean was = armed;
        if (bandRun) {
            armed = false;
        }
        bandRun = false;
        if (was && !armed) {
            fireChange();
        }
        // Departure is marked after the disarm check, so a confirmed loss can leave departed set
        // while armed is already false.
        if (confirmed) {
            onDeparted("LOST_CONFIRMED");
        }
    }

    /**
     * Full disarm. For reasons starting with "X2_" the confirmed-loss time
     * is kept.
     */
    public synchronized void disarm(String why) {
        // The carry must be restored after disarmAll, which zeroes the loss time. The listener
        // runs inside disarmAll and so sees 0.
        long carry = why != null && why.startsWith("X2_") ? lastConfirmedLossMs : 0L;
        disarmAll();
        lastConfirmedLossMs = carry;
    }

    private void disarmAll() {
        lastConfirmedLossMs = 0L;
        lockedBySelf = false;
        armed = false;
        departed = false;
        bandRun = false;
        rearmUsed = false;
        fireChange();
    }

    // ── Persistence seam ──

    public synchronized void setChangeListener(Runnable listener) { this.changeListener = listener; }

    /**
     * Every caller holds the monitor, so the listener runs under it; Java monitors are reentrant,
     * so same-thread reads from the listener do not block.
     */
    private void fireChange() {
        Runnable l = changeListener;
        if (l == null) {
            return;
        }
        // A failing listener must not undo or interrupt the ledger change.
        try {
            l.run();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Restore from persisted state: self-caused lock with the stored armed
     * flag; departure, run and re-arm flags reset.
     */
    public synchronized void restoreMemory(String binding, boolean armedFlag) {
        // This does not notify the listener, and it leaves steps, rideSeen, lastRideBy and the
        // loss time as they were.
        lockedBySelf = true;
        armed = armedFlag;
        departed = false;
        bandRun = false;
        rearmUsed = false;
        bindingKey = binding != null ? binding : "";
    }

    // ── Firing math ────────────────────────────────────────────────

    /**
     * Preemption offset (dB): the unlock/lock gap minus the reserve,
     * limited by the distance of unlock above -85 dB and clamped to
     * 0..{@link #PREEMPT_MAX_DB}; 0 when tripped.
     */
    public static int offsetDb(double unlock, double lock, boolean tripwire) {
        if (tripwire) {
            return 0;
        }
        double gap = unlock - lock;
        // With unlock -60: lock -70 gives gap 10, min(4, 4) = 4; lock -68 gives 2; lock -65 gives
        // -1; a gap of 8.5 gives floor(2.5) = 2.
        int off = (int) Math.floor(Math.min(PREEMPT_MAX_DB, gap - GAP_RESERVE_DB));
        // The lead may not exceed the distance of unlock above -85 dB.
        int rateClamp = (int) Math.floor(unlock - -85);
        if (off > rateClamp) {
            off = rateClamp;
        }
        return off >= 0 ? Math.min(PREEMPT_MAX_DB, off) : 0;
    }

    /** Offset for a connect; 0 unless self-locked, armed and departed. */
    public synchronized int firingOffsetForConnect(double unlock, double lock, boolean tripwire) {
        if (!(lockedBySelf && armed && departed)) {
            return 0;
        }
        return offsetDb(unlock, lock, tripwire);
    }

    /** Door reason from BLE ack bits: "OK" only for fresh, all-zero bits. */
    public static String bleDoorWhy(int doorBits, long bitsAgeMs, long maxAgeMs) {
        // Negative bits mean no ack; staleness is checked before the bits, and an age equal to the
        // maximum still passes. Bits 5 give "DOOR_BITS_0x5".
        if (doorBits < 0) {
            return "NO_ACK_BITS";
        }
        if (bitsAgeMs > maxAgeMs) {
            return "BITS_STALE";
        }
        if (doorBits != 0) {
            return "DOOR_BITS_0x" + Integer.toHexString(doorBits);
        }
        return "OK";
    }

    /** Door reason from a vehicle status: "OK" or the not-closed openings. */
    public static String restDoorWhy(VehicleStatus status) {
        if (status == null) {
            return "NO_STATUS";
        }
        StringBuilder sb = new StringBuilder();
        axis(sb, "cabin", status.getCabinDoorOpen());
        axis(sb, "trunk", status.getTrunkOpen());
        axis(sb, "hood", status.getHoodOpen());
        if (sb.length() == 0) {
            return "OK";
        }
        return sb.toString();
    }

    private static void axis(StringBuilder sb, String name, VehicleStatus.DoorOpenState state) {
        // Anything other than CLOSED is listed, including null, which yields "cabin=null"; entries
        // are joined by commas in cabin, trunk, hood order.
        if (state == VehicleStatus.DoorOpenState.CLOSED) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append(name).append('=').append(state);
    }

    // ── Self-maintenance: stale-near re-arm ───

    /**
     * One-shot re-arm of a NEAR state that has gone stale
     * ({@link #STALE_NEAR_MS}) without an unlock or lock in this episode.
     * Uses the same band and strength gates as
     * {@link #effectiveThreshold}, with {@link #REARM_MIN_STEPS} as the
     * step floor; sets {@code rearmUsed} when it passes.
     */
    public synchronized boolean staleNearRearm(Frame f) {
        // A forced result never sets rearmUsed or lastHold.
        if (TEST_FORCE != null) {
            return TEST_FORCE;
        }
        if (!f.lastProximityNear) {
            return hold("N_NOT_NEAR");
        }
        if (f.classifiedNear != null) {
            return hold("N_EDGE_FRAME");
        }
        // -1 means never entered, and the NEAR state must be older than strictly 15000 ms.
        if (f.msSinceNearEdge < 0 || f.msSinceNearEdge <= PreemptiveUnlockPolicy.STALE_NEAR_MS) {
            return hold("N_FRESH");
        }
        if (f.unlockedThisEpisode) {
            return hold("N_UNLOCKED");
        }
        if (f.lockedThisEpisode) {
            return hold("N_LOCKED");
        }
        if (rearmUsed) {
            return hold("A_USED");
        }
        int off = offsetDb(f.unlock, f.lock, f.tripped);
        double threshold = f.unlock - off;
        // Unlike effectiveThreshold, there is no upper band limit here: an ema at or above unlock
        // passes. There is also no armed, departed, band-run, binding or fence check.
        if (off == 0 || f.ema < threshold) {
            return hold("F");
        }
        if (!f.approachFromOutside) {
            return hold("F_RUN");
        }
        if (!"GATT".equals(f.src)) {
            return hold("S_SRC");
        }
        if (!"GATT".equals(f.prevSrc)) {
            return hold("S_PREV");
        }
        if (f.raw < threshold) {
            return hold("S_RAW");
        }
        if (f.seeded) {
            return hold("S_SEED");
        }
        if (!f.gattAuthenticated) {
            return hold("S_AUTH");
        }
        if (f.weakening
                || f.lastStrengtheningMs <= 0L
                || f.now - f.lastStrengtheningMs > PreemptiveUnlockPolicy.STRENGTHEN_RECENT_MS) {
            return hold("C");
        }
        // The floor is three steps instead of five, and approach evidence is not required.
        if (steps.size() < REARM_MIN_STEPS) {
            return hold("D");
        }
        if (f.audioBt) {
            return hold("E_BT");
        }
        if (f.movingFresh) {
            return hold("E_MOVING");
        }
        if (f.commandInFlight) {
            return hold("E_CMD");
        }
        if (!f.autoUnlockEnabled) {
            return hold("E_DISABLED");
        }
        if (f.masterPaused) {
            return hold("E_PAUSED");
        }
        if (f.authoritativeUnlocked) {
            return hold("E_UNLOCKED");
        }
        if (f.loiterMode) {
            return hold("E_LOITER");
        }
        // This is one-shot until a confirmed lock, onEdge or a disarm clears rearmUsed.
        rearmUsed = true;
        lastHold = "";
        return true;
    }

    /** Self-locked, not yet departed, flag set and no steps counted. */
    public synchronized boolean postLockDeparting(boolean notchFalseLost) {
        // The flag comes from the caller; an empty step window is taken to mean no approach is
        // under way.
        return lockedBySelf && !departed && notchFalseLost && steps.isEmpty();
    }

    /** Ledger state as a diagnostic string. */
    public synchronized String describe() {
        return "self=" + (lockedBySelf ? 1 : 0)
                + "|armed=" + (armed ? 1 : 0)
                + "|dep=" + (departed ? 1 : 0)
                + "|run=" + (bandRun ? 1 : 0)
                + "|used=" + (rearmUsed ? 1 : 0)
                + "|ride=" + (rideSeen ? 1 : 0)
                + "|steps30=" + steps.size();
    }

    /** Departure line: {@link #DEPARTED_MARGIN_DB} below the given threshold. */
    public static double departedLine(double effectiveThresholdDb) {
        // A threshold of -64 gives a departure line of -69.
        return effectiveThresholdDb - DEPARTED_MARGIN_DB;
    }

    private boolean hold(String r) {
        lastHold = r;
        return false;
    }

    /** Every derivation input in one snapshot. */
    public static final class Frame {
        public long now;
        public double ema;
        public double unlock;        // user unlock threshold
        public double lock;
        public boolean tripped;      // forces the offset to 0
        public String src = "";
        public String prevSrc = "";
        public int raw;
        public boolean seeded;
        public boolean gattAuthenticated;
        public boolean weakening;
        public long lastStrengtheningMs;
        public boolean lastProximityNear;
        public Boolean classifiedNear;        // non-null = edge frame this tick
        public long msSinceNearEdge = -1L;    // -1 = never entered
        public boolean unlockedThisEpisode;
        public boolean lockedThisEpisode;
        public boolean approachEvidence;
        public boolean approachFromOutside = true;
        public boolean approachStrengthening;
        public boolean audioBt;
        public boolean movingFresh;
        public boolean commandInFlight;
        public boolean autoUnlockEnabled = true;
        public boolean masterPaused;
        public boolean authoritativeUnlocked;
        public boolean loiterMode;
        public boolean unlockFenced;
        public String bindingKey = "";

        public Frame now(long v) {
            now = v;
            return this;
        }

        public Frame ema(double v) {
            ema = v;
            return this;
        }

        public Frame raw(int v) {
            raw = v;
            return this;
        }

        public Frame src(String v) {
            src = v != null ? v : "";
            return this;
        }

        public Frame prevSrc(String v) {
            prevSrc = v != null ? v : "";
            return this;
        }

        public Frame seeded(boolean v) {
            seeded = v;
            return this;
        }

        public Frame gattAuthenticated(boolean v) {
            gattAuthenticated = v;
            return this;
        }

        public Frame weakening(boolean v) {
            weakening = v;
            return this;
        }

        public Frame approachFromOutside(boolean v) {
            approachFromOutside = v;
            return this;
        }

        public Frame lastStrengtheningMs(long v) {
            lastStrengtheningMs = v;
            return this;
        }

        public Frame unlock(double v) { unlock = v; return this; }

        public Frame lock(double v) { lock = v; return this; }

        public Frame tripped(boolean v) {
            tripped = v;
            return this;
        }

        public Frame lastProximityNear(boolean v) {
            lastProximityNear = v;
            return this;
        }

        public Frame classifiedNear(Boolean v) {
            classifiedNear = v;
            return this;
        }

        public Frame msSinceNearEdge(long v) {
            msSinceNearEdge = v;
            return this;
        }

        public Frame unlockedThisEpisode(boolean v) {
            unlockedThisEpisode = v;
            return this;
        }

        public Frame lockedThisEpisode(boolean v) {
            lockedThisEpisode = v;
            return this;
        }

        public Frame approachEvidence(boolean v) {
            approachEvidence = v;
            return this;
        }

        public Frame approachStrengthening(boolean v) {
            approachStrengthening = v;
            return this;
        }

        public Frame audioBt(boolean v) {
            audioBt = v;
            return this;
        }

        public Frame movingFresh(boolean v) {
            movingFresh = v;
            return this;
        }

        public Frame commandInFlight(boolean v) {
            commandInFlight = v;
            return this;
        }

        public Frame autoUnlockEnabled(boolean v) {
            autoUnlockEnabled = v;
            return this;
        }

        public Frame masterPaused(boolean v) {
            masterPaused = v;
            return this;
        }

        public Frame authoritativeUnlocked(boolean v) {
            authoritativeUnlocked = v;
            return this;
        }

        public Frame loiterMode(boolean v) {
            loiterMode = v;
            return this;
        }

        public Frame unlockFenced(boolean v) {
            unlockFenced = v;
            return this;
        }

        public Frame bindingKey(String k) {
            bindingKey = k != null ? k : "";
            return this;
        }

        public String describe() {
            return "ema=" + ema
                    + "|raw=" + raw
                    + "|src=" + src
                    + "|prevSrc=" + prevSrc
                    + "|seed=" + (seeded ? 1 : 0)
                    + "|auth=" + (gattAuthenticated ? 1 : 0)
                    + "|weak=" + (weakening ? 1 : 0)
                    + "|strAgeMs=" + (lastStrengtheningMs > 0L ? (now - lastStrengtheningMs) : -1L)
                    + "|sinceEdgeMs=" + msSinceNearEdge
                    + "|near=" + (lastProximityNear ? 1 : 0)
                    + "|unlEp=" + (unlockedThisEpisode ? 1 : 0)
                    + "|lckEp=" + (lockedThisEpisode ? 1 : 0)
                    + "|bt=" + (audioBt ? 1 : 0)
                    + "|mov=" + (movingFresh ? 1 : 0)
                    + "|cmd=" + (commandInFlight ? 1 : 0)
                    + "|loiter=" + (loiterMode ? 1 : 0);
        }
    }
}
