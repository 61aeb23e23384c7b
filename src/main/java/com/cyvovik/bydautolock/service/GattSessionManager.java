/*
 * Drives one BLE link through its states. connect() opens the link, then the callback chain
 * discovers the key service, enables notifications, attaches the chunk writer to the shared sender
 * and starts a two-step handshake. The car's replies come back through the shared frame assembler
 * into onAuthPayload. Each connect or reauthenticate takes a new generation number, and payloads
 * are handled only while that number is still current. Every failure, timeout and disconnect
 * funnels into end(), which clears the session fields, detaches the shared sender and listener,
 * and hands the old handle to a disconnect sequencer for closing.
 */
package com.cyvovik.bydautolock.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvovik.bydautolock.bydapi.GattAuthGeneration;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydblekeycontrol.blecodec.BydBleCodec;

import java.util.UUID;

/**
 * One GATT session to the car: connect to the server-given MAC, enable notifications, run the
 * key handshake (random exchange, then key auth) and report READY. Auth callbacks are guarded by
 * the {@link GattAuthGeneration} and the {@link BleAuthWatchdog}; the link is closed through the
 * {@link GattDisconnectSequencer}. GATT callbacks are moved to the main thread.
 */
@SuppressLint("MissingPermission")
public final class GattSessionManager {

    private static final String TAG = "GattSession";

    /**
     * onServicesDiscovered needs this service, its write characteristic and its notify
     * characteristic; a missing one fails the session.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on notifications from the car.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Connect plus handshake must finish within this. */
    static final long AUTH_TIMEOUT_MS = 15_000L;
    /**
     * How long the disconnect sequencer waits for the disconnect callback before closing the
     * handle anyway.
     */
    static final long DISCONNECT_FALLBACK_MS = 2_000L;
    /** GATT_CONN_TIMEOUT: the link supervision timer ran out. */
    private static final int STATUS_CONN_TIMEOUT = 8;

    /** Key material the car checks. */
    public static final class Key {
        /**
         * mac is the address connect() dials. keyNo goes into the random exchange frame. dkeyHex
         * and password feed both the auth proof and the session key.
         */
        final String mac;
        final String dkeyHex;
        final String password;
        final long keyNo;

        public Key(String mac, String dkeyHex, String password, long keyNo) {
            this.mac = mac;
            this.dkeyHex = dkeyHex;
            this.password = password;
            this.keyNo = keyNo;
        }
    }

    public interface Listener {
        void onConnectionState(ConnectionState state);

        /** The session is gone; reason is null after an ordered disconnect. */
        void onSessionEnded(String reason);
    }

    /** A callback runs only while the generation it captured is still current. */
    public static boolean shouldProcessCallback(int capturedGeneration, int currentGeneration) {
        return capturedGeneration == currentGeneration;
    }

    private final Context context;
    private final Listener listener;
    /**
     * Every GATT callback is reposted through this handler, and the scheduler runs the watchdog
     * and disconnect timers on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AuthTimeoutScheduler scheduler = new HandlerAuthTimeoutScheduler(main);
    /**
     * Bumped by connect() and reauthenticate(); onAuthPayload checks isCurrent against
     * sessionGeneration.
     */
    private final GattAuthGeneration generation = new GattAuthGeneration();
    /**
     * Kept in a field so that removeListener gets the same object that addListener added. A fresh
     * method reference would not be equal to the stored one.
     */
    private final WatchStyleBleFrameAssembler.BleFramePayloadListener authListener = this::onAuthPayload;

    /**
     * Non-null from connectGatt until end(). Callbacks compare their handle with it, so callbacks
     * from a closed handle are ignored, apart from the disconnect that completes its close.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private Key key;
    private int sessionGeneration;
    private BleAuthWatchdog watchdog;
    private GattDisconnectSequencer sequencer;
    private ConnectionState state = ConnectionState.IDLE;
    private BleAuthPhase phase = BleAuthPhase.IDLE;
    private byte[] phoneRandom;
    private byte[] carRandom;
    /** The sink of the RSSI read in flight; one at a time (GattRssiPoller). */
    private GattRssiPoller.ConnectedRssiSink rssiSink;

    public GattSessionManager(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public ConnectionState state() {
        return state;
    }

    public boolean isConnected() {
        return gatt != null && isConnectedState();
    }

    private boolean isConnectedState() {
        // Relies on the declaration order of ConnectionState: CONNECTED and every constant after
        // it count as connected, except DISCONNECTED.
        return state.compareTo(ConnectionState.CONNECTED) >= 0 && state != ConnectionState.DISCONNECTED;
    }

    /** Opens the session (main thread). Ignored while one is open. */
    public void connect(Key k) {
        // A second call while a handle exists does nothing, even if that session is still
        // connecting.
        if (gatt != null) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Fails before any field is touched, so the listener hears the end without any state
        // change.
        if (adapter == null || k == null || k.mac == null) {
            listener.onSessionEnded("BLE connection failed (no adapter or MAC)");
            return;
        }
        key = k;
        // A new generation is taken before the watchdog is armed, so the watchdog and this
        // session's payloads are bound to it.
        sessionGeneration = generation.next();
        phase = BleAuthPhase.IDLE;
        // Bytes left over from an earlier link would otherwise be joined to the first notification
        // of this one.
        WatchStyleBleFrameAssembler.INSTANCE.reset();
        WatchStyleBleFrameAssembler.INSTANCE.addListener(authListener);
        // Covers connect plus handshake. It is disarmed on AUTH_PASS, in end(), or when it is
        // re-armed.
        armWatchdog();
        setState(ConnectionState.CONNECTING);
        LogManager.log(TAG, "OBS|BLE|GATT|CONNECT|gen=" + sessionGeneration);
        BluetoothDevice device = adapter.getRemoteDevice(k.mac);
        // autoConnect is false, which makes this a direct connection attempt over LE transport.
        gatt = device.connectGatt(context, false, new Callback(), BluetoothDevice.TRANSPORT_LE);
        // No handle came back. end() returns early when gatt is null, so the cleanup is done here
        // by hand.
        if (gatt == null) {
            LogManager.log(TAG, "OBS|BLE|GATT|FAIL|reason=BLE connection failed (connectGatt)");
            watchdog.disarm();
            WatchStyleBleFrameAssembler.INSTANCE.removeListener(authListener);
            setState(ConnectionState.DISCONNECTED);
            listener.onSessionEnded("BLE connection failed (connectGatt)");
        }
    }

    /** Runs the handshake again on the open link (main thread), e.g. after the car lost it. */
    public void reauthenticate() {
        if (gatt == null || !isConnectedState()) return;
        // The old session key is dropped before a new handshake derives another.
        BydBleCodec.setSessionKey(null);
        sessionGeneration = generation.next();
        armWatchdog();
        startAuth();
    }

    private void armWatchdog() {
        if (watchdog != null) watchdog.disarm();
        // On timeout the reason depends on progress: before CONNECTED it reports a connection
        // timeout, and afterwards it names the handshake phase reached.
        watchdog = new BleAuthWatchdog(scheduler, generation, sessionGeneration, AUTH_TIMEOUT_MS,
                () -> fail(state.compareTo(ConnectionState.CONNECTED) < 0
                        ? "BLE 연결 시간 초과" : "Authentication failed (timeout, phase=" + phase + ")"));
        watchdog.arm();
    }

    /** One RSSI read of the open link (main thread); the sink hears it on the main thread. */
    public boolean readRssi(GattRssiPoller.ConnectedRssiSink sink) {
        if (gatt == null || !isConnectedState()) return false;
        rssiSink = sink;
        if (gatt.readRemoteRssi()) return true;
        // Cleared when the read cannot start, so a later callback finds no sink to call.
        rssiSink = null;
        return false;
    }

    /** Ordered teardown (main thread); the listener hears onSessionEnded(null). */
    public void disconnect() {
        end(null, true);
    }

    private void fail(String reason) {
        fail(reason, true);
    }

    private void fail(String reason, boolean linkUp) {
        LogManager.log(TAG, "OBS|BLE|GATT|FAIL|reason=" + reason);
        // IDLE and AUTH_PASS are kept. A failure before the handshake started, or after it passed,
        // is not marked as a handshake failure.
        if (phase != BleAuthPhase.IDLE && phase != BleAuthPhase.AUTH_PASS) phase = BleAuthPhase.FAILED;
        end(reason, linkUp);
    }

    private void end(String reason, boolean linkUp) {
        // The handle is copied before gatt is cleared, because the close lambda still needs it
        // afterwards.
        final BluetoothGatt g = gatt;
        // When no handle is open there is nothing to end, so a repeated end() does nothing.
        if (g == null) return;
        if (watchdog != null) watchdog.disarm();
        WatchStyleBleFrameAssembler.INSTANCE.removeListener(authListener);
        WatchStyleDataSendRecv.INSTANCE.detach();
        BydBleCodec.setSessionKey(null);
        gatt = null;
        writeChar = null;
        rssiSink = null;
        // Read before setState overwrites state. linkUp is false when the link already dropped,
        // and then disconnect() is skipped.
        final boolean wasConnected = linkUp && isConnectedState();
        setState(ConnectionState.DISCONNECTED);
        // Close once, on the disconnect callback or after the fallback, for this generation only.
        sequencer = new GattDisconnectSequencer(scheduler, DISCONNECT_FALLBACK_MS,
                generation::current, ctx -> {
                    g.close();
                    LogManager.log(TAG, "OBS|BLE|GATT|CLOSED|ctx=" + ctx);
                });
        sequencer.begin(generation.current(), reason == null ? "ordered" : reason);
        // With a live link, closing waits for the disconnect callback or the fallback. Otherwise
        // completion is reported to the sequencer at once.
        if (wasConnected) g.disconnect();
        else sequencer.onCompletion();
        // The listener hears the end last, once state is DISCONNECTED and gatt is null, so a
        // connect() from it is not ignored.
        listener.onSessionEnded(reason);
    }

    private void setState(ConnectionState s) {
        state = s;
        // Every call is reported, including a repeat of the same state.
        listener.onConnectionState(s);
    }

    // ── handshake ────────────────────────────────────────────────────────

    private void startAuth() {
        phase = BleAuthPhase.RUNNING;
        setState(ConnectionState.AUTH);
        // A fresh 16-byte random is made for each handshake. It is kept because the proof and the
        // session key both need it together with the car's random.
        phoneRandom = BydBleCodec.randomBytes(16);
        send(BydBleCodec.createRandomExchangeFrame(key.keyNo, phoneRandom));
    }

    private void onAuthPayload(byte[] payload) {
        // Payloads arrive on the main thread. A late reply after a timeout or a newer session is
        // refused.
        if (!BydBleCodec.isAuthDomainFrame(payload)) return;
        // Dropped once the session has ended or a newer connect or reauthenticate has taken
        // another generation.
        if (gatt == null || !generation.isCurrent(sessionGeneration)) return;
        // RUNNING expects the car's random and STEP_RANDOM_EXCHANGE_OK expects the key auth
        // result; payloads that arrive in any other phase are ignored.
        if (phase == BleAuthPhase.RUNNING) {
            carRandom = BydBleCodec.parseCarRandom(payload);
            if (carRandom == null) {
                fail("Authentication failed (key not known to the car)");
                return;
            }
            phase = BleAuthPhase.STEP_RANDOM_EXCHANGE_OK;
            send(BydBleCodec.createKeyAuthFrame(
                    BydBleCodec.authProof(key.dkeyHex, key.password, phoneRandom, carRandom)));
        } else if (phase == BleAuthPhase.STEP_RANDOM_EXCHANGE_OK) {
            // Only result code 1 counts as accepted.
            if (BydBleCodec.parseKeyAuthResult(payload) != 1) {
                fail("Authentication failed (key refused)");
                return;
            }
            // The session key is set only after the car has accepted the proof.
            BydBleCodec.setSessionKey(BydBleCodec.deriveSessionKey(
                    key.dkeyHex, key.password, phoneRandom, carRandom));
            phase = BleAuthPhase.AUTH_PASS;
            watchdog.disarm();
            LogManager.log(TAG, "OBS|BLE|GATT|AUTH_PASS|gen=" + sessionGeneration);
            setState(ConnectionState.PASSED);
        }
    }

    private void send(byte[] frame) {
        WatchStyleDataSendRecv.INSTANCE.sendFrameData(frame, new WatchStyleDataSendRecv.OnWriteResultListener() {
            @Override public void onWriteEnqueued() {}
            @Override public void onWriteSuccess() {}
            @Override public void onWriteFailed() {
                // A write that fails after the session has lost its handle causes no further
                // failure.
                if (gatt != null) fail("Authentication failed (write failed)");
            }
        });
    }

    // ── GATT callbacks (binder thread → main) ────────────────────────────

    private final class Callback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                // Disconnects are checked before the handle check. A disconnect for a handle that
                // is no longer current is the close end() started, so it only completes the
                // sequencer.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (g != gatt) {
                        // Our own ordered close.
                        if (sequencer != null) sequencer.onCompletion();
                        return;
                    }
                    // After a passed handshake the reason carries the established marker, plus
                    // REASON_TIMEOUT when status is 8, so a link loss can be told apart from a
                    // failed connect.
                    boolean established = phase == BleAuthPhase.AUTH_PASS;
                    // linkUp is false because the link is already down, so end() closes without
                    // calling disconnect().
                    fail("BLE disconnected (status=" + status + ")"
                            + (established ? " " + LinkLossDeparturePolicy.ESTABLISHED_MARKER
                            + (status == STATUS_CONN_TIMEOUT ? " REASON_TIMEOUT" : "") : ""), false);
                    return;
                }
                // Stale handles and intermediate states such as connecting are ignored.
                if (g != gatt || newState != BluetoothProfile.STATE_CONNECTED) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("BLE connection failed (status=" + status + ")");
                    return;
                }
                setState(ConnectionState.CONNECTED);
                if (!g.discoverServices()) fail("BLE connection failed (discoverServices)");
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt) return;
                BluetoothGattService s = g.getService(SERVICE_UUID);
                BluetoothGattCharacteristic w = s == null ? null : s.getCharacteristic(WRITE_UUID);
                BluetoothGattCharacteristic n = s == null ? null : s.getCharacteristic(NOTIFY_UUID);
                BluetoothGattDescriptor d = n == null ? null : n.getDescriptor(CCCD_UUID);
                // A missing characteristic or descriptor fails the same way as a refused
                // notification setup.
                if (w == null || d == null || !g.setCharacteristicNotification(n, true)) {
                    fail("BLE connection failed (key service missing)");
                    return;
                }
                writeChar = w;
                // READY is reported before the descriptor write. The handshake waits for
                // onDescriptorWrite.
                setState(ConnectionState.READY);
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!g.writeDescriptor(d)) fail("BLE connection failed (notify)");
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            main.post(() -> {
                if (g != gatt) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("BLE connection failed (notify status=" + status + ")");
                    return;
                }
                // The writer captures this link's characteristic and handle, not the fields, which
                // end() later clears.
                final BluetoothGattCharacteristic w = writeChar;
                // The sender is attached only once notifications are on, so the car's first reply
                // can be received.
                WatchStyleDataSendRecv.INSTANCE.attach(chunk -> {
                    w.setValue(chunk);
                    return g.writeCharacteristic(w);
                });
                startAuth();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                // Each write result lets the shared sender write the next chunk or finish the
                // frame.
                if (g == gatt) WatchStyleDataSendRecv.INSTANCE.onChunkWritten(status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            main.post(() -> {
                GattRssiPoller.ConnectedRssiSink sink = rssiSink;
                if (g != gatt || sink == null) return;
                // Cleared before the sink is called, so each read reports once.
                rssiSink = null;
                if (status == BluetoothGatt.GATT_SUCCESS) sink.onRssi(rssi);
                else sink.onFailed();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // The value is taken on the callback thread before the post, so the posted task works
            // on this notification's bytes.
            final byte[] value = c.getValue();
            main.post(() -> {
                if (g == gatt && value != null) WatchStyleBleFrameAssembler.INSTANCE.onNotification(value);
            });
        }
    }
}
