package com.cyvovik.bydautolock.service;

import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydblekeycontrol.blecodec.BydBleCodec;

import java.util.Locale;

/**
 * Subscription allo stato automatico (frame 0x2B/0xD8): invia la richiesta cifrata,
 * osserva i bit delle portiere ricevuti e li logga; in modalità
 * {@link Mode#CALIBRATED_APPLY} li inoltra al {@link DoorBitsSink}.
 */
public final class AutoStateSubscription {

    public static final boolean AUTO_PROBE_ENABLED = false;

    /** Periodo richiesto nel frame di subscribe. */
    static final int INITIAL_PERIOD = 10;

    /** Oltre questo numero di RX al secondo la subscription si ferma (FLOOD_STOP) e al tick
     *  successivo invia un OFF. */
    static final int MAX_RX_PER_SEC = 5;

    /** Indice massimo della variante del frame (0 = v1, 1 = v2). */
    static final int MAX_VARIANT = 1;

    /** Uno stop senza RX entro questo tempo conta come fine precoce. */
    static final long EARLY_END_MS = 60_000L;
    static final int EARLY_END_LIMIT = 2;

    /** Silenzio dopo la write riuscita oltre il quale si logga NO_RX. */
    static final long SILENCE_MS = 8_000L;

    /** Il feed è vivo se l'ultimo RX è entro DEAD_MULTIPLE periodi, o entro
     *  DEAD_FALLBACK_MS se il periodo non è ancora noto. */
    static final int DEAD_MULTIPLE = 3;
    static final long DEAD_FALLBACK_MS = 30_000L;

    // Condivisi tra le sessioni.
    static int consecutiveEarlyEnds;
    static int variantForNextSession;

    private static final String TAG = "AutoStateSub";

    public enum Mode { OBSERVE_ONLY, CALIBRATED_APPLY }

    /** Sink di stato portiere: l'unica cosa che un RX propaga oltre al log. */
    public interface DoorBitsSink {
        void onAutoStateDoorBits(int doorBits, long nowMs);
    }

    public enum Phase { PREPARED, SENDING, SENT, LIVE, SILENT, WRITE_FAILED, STOPPED }

    private final Mode mode;
    private final DoorBitsSink sink;

    private volatile Phase phase = Phase.PREPARED;

    private volatile boolean active;

    /** Variante della sessione corrente (0 = v1, 1 = v2). */
    private volatile int variant;

    /** Impostato al FLOOD_STOP: la sessione non elabora più RX. */
    private volatile boolean stoppedForFlood;

    /** Il prossimo tick deve inviare l'OFF dopo un FLOOD_STOP. */
    private volatile boolean offPending;

    private volatile long subscribedAtMs;

    /** Istante della write di subscribe riuscita; 0 = non ancora riuscita. */
    private volatile long writeSuccessAtMs;

    private volatile long lastRxMs;

    /** Istante del primo RX della sessione; 0 = nessun RX. */
    private volatile long firstRxMs;

    private volatile int rxCount;

    /** Frame RX scartati (AUTH, ACK o padding). */
    private volatile int rejectCount;

    /** Ultimi bit porta ricevuti, -1 se nessuno. */
    private volatile int lastBits = -1;
    private volatile long periodMs = -1;

    /** Limita i log dei frame scartati a uno al secondo. */
    private volatile long lastRejectLogMs;
    private volatile boolean silenceLogged;
    private volatile int rxInWindow;
    private long rxWindowStartMs;

    private WatchStyleBleFrameAssembler.BleFramePayloadListener listener;

    public AutoStateSubscription(Mode mode, DoorBitsSink sink) {
        // A null mode falls back to OBSERVE_ONLY, which never forwards bits to the sink.
        this.mode = mode == null ? Mode.OBSERVE_ONLY : mode;
        this.sink = sink;
    }

    /**
     * Avvia una sessione diagnostica con la variante v2.
     *
     * @return {@code null} se avviata, {@code "already-active"} se una sessione è già attiva
     */
    public synchronized String startDiagnosticOnce() {
        if (active) {
            LogManager.log(TAG, "OBS|BLE|SUB|DIAG_SKIP|reason=already-active|phase=" + phase
                    + "|variant=v" + (variant + 1) + "|rx=" + rxCount);
            return "already-active";
        }
        // The static variant stays at 1 after this, so later start() calls also use v2.
        variantForNextSession = 1;
        LogManager.log(TAG, "OBS|BLE|SUB|DIAG_START|variant=v2|mode=official-mode2-encrypted");
        start();
        return null;
    }

    public synchronized void start() {
        // All per-session fields are reset before the listener is attached, so the first payload
        // sees a clean state.
        if (active) return;
        active = true;
        phase = Phase.SENDING;
        // Keeps the variant in 0..1. The codec gets v2 only when ver == 1.
        variant = clampVariant(variantForNextSession);
        subscribedAtMs = System.currentTimeMillis();
        writeSuccessAtMs = 0L;
        lastRxMs = 0L;
        firstRxMs = 0L;
        rxCount = 0;
        rejectCount = 0;
        lastBits = -1;
        periodMs = -1L;
        stoppedForFlood = false;
        offPending = false;
        silenceLogged = false;
        attachListener();
        send(true, INITIAL_PERIOD, variant, "v" + (variant + 1));
    }

    /**
     * Ferma la sessione.
     *
     * @param reason motivo dello stop; {@code "restart"} e {@code "graceful"} non contano
     *               come fine precoce
     */
    public synchronized void stop(String reason) {
        if (!active) return;
        active = false;
        detachListener();
        final long aliveMs = System.currentTimeMillis() - subscribedAtMs;
        // Una sessione chiusa presto senza alcun RX conta come fine precoce.
        if (rxCount == 0 && aliveMs <= EARLY_END_MS
                && !"restart".equals(reason) && !"graceful".equals(reason)) {
            consecutiveEarlyEnds++;
            LogManager.log(TAG, "OBS|BLE|SUB|EARLY_END_CANDIDATE|n=" + consecutiveEarlyEnds
                    + "|aliveMs=" + aliveMs + "|reason=" + reason);
        } else if (rxCount > 0) {
            consecutiveEarlyEnds = 0;
        }
        LogManager.log(TAG, "OBS|BLE|SUB|STOP|reason=" + reason + "|phase=" + phase
                + "|variant=v" + (variant + 1) + "|rx=" + rxCount
                + "|periodMs=" + periodMs + "|aliveMs=" + aliveMs
                + "|earlyEnds=" + consecutiveEarlyEnds);
        // Set after the log, so the STOP line records the phase the session was in when it
        // stopped.
        phase = Phase.STOPPED;
    }

    /** Vero se la sessione è attiva e l'ultimo RX non è troppo vecchio. */
    public boolean isFeedLive(long nowMs) {
        if (!active || lastRxMs <= 0L) return false;
        // With periodMs = 2000 the feed counts as dead after 6000 ms. Before a period is measured,
        // the limit is 30000 ms.
        long stale = periodMs > 0L ? DEAD_MULTIPLE * periodMs : DEAD_FALLBACK_MS;
        return (nowMs - lastRxMs) <= stale;
    }

    /** Ultimi bit porta ricevuti, o -1. */
    public int lastDoorBits() { return lastBits; }
    public boolean isActive() { return active; }
    int variant() { return variant; }
    Phase phase() { return phase; }

    public String phaseName() { return phase == null ? "null" : phase.name(); }
    int rejectCount() { return rejectCount; }
    boolean offPendingForTest() { return offPending; }

    /**
     * Chiamato periodicamente: invia l'OFF richiesto dal FLOOD_STOP e segnala NO_RX dopo
     * {@link #SILENCE_MS} di silenzio dalla write riuscita.
     */
    public synchronized void tick(long nowMs) {
        if (!active) return;
        if (offPending) {
            offPending = false;
            send(false, 0, variant, "flood-off");
            return;
        }
        if (stoppedForFlood) return;
        // Only SENT can turn SILENT. LIVE, WRITE_FAILED and SILENT are left alone.
        if (phase != Phase.SENT) return;
        if (nowMs - writeSuccessAtMs < SILENCE_MS) return;
        phase = Phase.SILENT;
        if (!silenceLogged) {
            silenceLogged = true;
            // nextVariant is only logged. From v1 it shows v2, and from v2 it stays v2 because of
            // the clamp.
            LogManager.log(TAG, "OBS|BLE|SUB|NO_RX"
                    + "|variant=v" + (variant + 1)
                    + "|silentMs=" + (nowMs - writeSuccessAtMs)
                    + "|windowMs=" + SILENCE_MS
                    + "|rejected=" + rejectCount
                    + "|verdict=none|nextVariant=v" + (clampVariant(variant + 1) + 1));
        }
    }

    private static int clampVariant(int v) {
        if (v < 0) return 0;
        return Math.min(v, MAX_VARIANT);
    }

    // ==================================================================
    // RX — parser + cap adattivo + sink
    // ==================================================================

    private void attachListener() {
        // Detaching first keeps repeated attaches from registering two listeners.
        detachListener();
        listener = payload -> onPayload(payload, System.currentTimeMillis());
        WatchStyleBleFrameAssembler.INSTANCE.addListener(listener);
    }

    private void detachListener() {
        if (listener != null) {
            WatchStyleBleFrameAssembler.INSTANCE.removeListener(listener);
            listener = null;
        }
    }

    synchronized void onPayload(byte[] payload, long nowMs) {
        final int bits = BydBleCodec.parseAutoStateDoorBits(payload);
        // A negative result means the codec did not accept the frame. The checks below only count
        // and log rejections, and only while the session is active.
        if (bits < 0) {
            // Frame 0x2B/0xD8 con codice diverso da 0x01: rifiutato (AUTH).
            if (active && payload != null && payload.length >= 3
                    && (payload[0] & 0xFF) == 0x2B
                    && (payload[1] & 0xFF) == 0xD8
                    && (payload[2] & 0xFF) != 0x01) {
                rejectCount++;
                // Both kinds of rejection share one throttle, so at most one reject line is logged
                // per second overall.
                if (nowMs - lastRejectLogMs >= 1_000L) {
                    lastRejectLogMs = nowMs;
                    LogManager.log(TAG, "OBS|BLE|SUB|RX_REJECTED|n=" + rejectCount
                            + "|reason=AUTH"
                            + "|code=0x" + Integer.toHexString(payload[2] & 0xFF)
                            + "|b3=0x" + Integer.toHexString(
                                    payload.length > 3 ? payload[3] & 0xFF : 0)
                            + "|variant=v" + (variant + 1));
                }
                return;
            }
            // Frame 0x23 di almeno 8 byte: ACK (0xD2) o padding, scartato.
            else if (active && payload != null && payload.length >= 8
                    && (payload[0] & 0xFF) == 0x23) {
                rejectCount++;
                if (nowMs - lastRejectLogMs >= 1_000L) {
                    lastRejectLogMs = nowMs;
                    final boolean ackMatch = (payload[1] & 0xFF) == 0xD2;
                    LogManager.log(TAG, "OBS|BLE|SUB|RX_REJECTED|n=" + rejectCount
                            + "|reason=" + (ackMatch ? "ACK" : "PAD")
                            + "|b1=0x" + Integer.toHexString(payload[1] & 0xFF)
                            + "|b2=0x" + Integer.toHexString(payload[2] & 0xFF)
                            + "|b3=0x" + Integer.toHexString(payload[3] & 0xFF)
                            + "|b4=0x" + Integer.toHexString(payload[4] & 0xFF));
                }
                return;
            }
            return;
        }
        if (!active || stoppedForFlood) return;
        // The raw byte is only logged next to the parsed bits. Only the parsed bits reach the
        // sink.
        final int door = payload[4] & 0xFF;
        // Finestra di un secondo per il cap degli RX.
        if (nowMs - rxWindowStartMs >= 1_000L) {
            rxWindowStartMs = nowMs;
            rxInWindow = 0;
        }
        if (++rxInWindow > MAX_RX_PER_SEC) {
            stoppedForFlood = true;
            offPending = true;
            LogManager.log(TAG, "OBS|BLE|SUB|FLOOD_STOP"
                    + "|rxPerSec=" + rxInWindow + "|offPending=true");
            return;
        }
        rxCount++;
        // The first RX makes the phase LIVE even from SENDING or SILENT. If the write success has
        // not arrived yet, afterWriteMs is logged as -1.
        if (firstRxMs <= 0L) {
            firstRxMs = nowMs;
            phase = Phase.LIVE;
            LogManager.log(TAG, "OBS|BLE|SUB|FIRST_RX"
                    + "|variant=v" + (variant + 1)
                    + "|afterMs=" + (nowMs - subscribedAtMs)
                    + "|afterWriteMs=" + (writeSuccessAtMs > 0L ? nowMs - writeSuccessAtMs : -1L)
                    + "|raw=0x" + Integer.toHexString(door)
                    + "|bits=0x" + Integer.toHexString(bits)
                    + "|pg=0x" + Integer.toHexString(BydBleCodec.parseAutoStatePowerGear(payload)));
        } else if (periodMs < 0L && lastRxMs > 0L) {
            // Periodo osservato tra i primi due RX.
            periodMs = nowMs - lastRxMs;
            LogManager.log(TAG, "OBS|BLE|SUB|PERIOD"
                    + "|deltaMs=" + periodMs
                    + "|sent=" + INITIAL_PERIOD
                    + "|impliedUnitMs=" + (periodMs / INITIAL_PERIOD));
        }
        final long prevRxMs = lastRxMs;
        lastRxMs = nowMs;
        // The sink is called only on a change. Because lastBits starts at -1 and bits is ≥ 0 here,
        // the first RX always counts as a change. Repeats only refresh lastRxMs.
        if (bits != lastBits) {
            final int prev = lastBits;
            lastBits = bits;
            LogManager.log(TAG, "OBS|BLE|SUB|RX"
                    + "|raw=0x" + Integer.toHexString(door)
                    + "|bits=0x" + Integer.toHexString(bits)
                    + "|prev=" + (prev < 0 ? "?" : "0x" + Integer.toHexString(prev))
                    + "|dtMs=" + (prevRxMs > 0L ? nowMs - prevRxMs : -1L)
                    + "|mode=" + mode);
            // Solo in CALIBRATED_APPLY i bit vengono inoltrati al sink.
            if (mode == Mode.CALIBRATED_APPLY && sink != null) {
                sink.onAutoStateDoorBits(bits, nowMs);
            }
        }
    }

    // ==================================================================
    // SEND
    // ==================================================================

    private static String toHexDump(byte[] data) {
        if (data == null) return "null";
        final StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append('-');
            sb.append(String.format(Locale.ROOT, "%02X", data[i]));
        }
        return sb.toString();
    }

    private void send(final boolean enable, final int period, final int ver, final String tag) {
        final byte[] frame;
        try {
            frame = BydBleCodec.createAutoStateSubscribeFrame(enable, period, ver == 1);
        } catch (RuntimeException e) {
            // Build del frame fallita: la write non parte.
            phase = Phase.WRITE_FAILED;
            LogManager.log(TAG, "OBS|BLE|SUB|BUILD_FAIL|tag=" + tag
                    + "|err=" + e.getClass().getSimpleName());
            return;
        }
        LogManager.log(TAG, "OBS|BLE|SUB|SEND|tag=" + tag
                + "|enable=" + enable + "|period=" + period
                + "|variant=" + ver + "|len=" + (frame == null ? -1 : frame.length)
                + "|hex=" + toHexDump(frame));
        // Write results arrive through the callbacks, which go through the synchronized handlers
        // below.
        WatchStyleDataSendRecv.INSTANCE.sendFrameData(frame,
                new WatchStyleDataSendRecv.OnWriteResultListener() {
                    @Override public void onWriteEnqueued() {
                        LogManager.log(TAG, "OBS|BLE|SUB|WRITE_ENQUEUED|tag=" + tag);
                    }
                    @Override public void onWriteSuccess() {
                        handleWriteSuccess(enable, tag, System.currentTimeMillis());
                    }
                    @Override public void onWriteFailed() {
                        handleWriteFailed(enable, tag);
                    }
                });
    }

    /**
     * Write riuscita: per la subscribe registra l'istante e porta la fase a SENT
     * (salvo che sia già LIVE).
     */
    synchronized void handleWriteSuccess(boolean enable, String tag, long writeSuccessAtMs) {
        // OFF writes never change the phase or the write timestamp.
        if (!enable) {
            LogManager.log(TAG, "OBS|BLE|SUB|WRITE_SUCCESS|tag=" + tag + "|kind=off");
            return;
        }
        if (!active) return; // off concorrente — il watchdog non parte mai DOPO lo spento
        this.writeSuccessAtMs = writeSuccessAtMs;
        // An RX can arrive before the success callback. Keeping LIVE stops tick() from treating
        // the session as silent.
        if (phase != Phase.LIVE) {
            phase = Phase.SENT;
        }
        LogManager.log(TAG, "OBS|BLE|SUB|WRITE_SUCCESS|tag=" + tag
                + "|sendToSentMs=" + (writeSuccessAtMs - subscribedAtMs)
                + "|windowMs=" + SILENCE_MS);
    }

    /**
     * Write fallita: una subscribe ancora in SENDING passa a WRITE_FAILED.
     */
    synchronized void handleWriteFailed(boolean enable, String tag) {
        // Only a subscribe still in SENDING is marked failed. A failed OFF, or one after SENT or
        // LIVE, is only logged.
        if (enable && active && phase == Phase.SENDING) {
            phase = Phase.WRITE_FAILED;
        }
        LogManager.log(TAG, "OBS|BLE|SUB|WRITE_FAILED|tag=" + tag
                + "|phase=" + phase + "|note=asked-nothing-variant-not-consumed");
    }
}
