/*
 * Drives two linked pieces of state on the main thread: the QR onboarding, which polls the cloud
 * until approval, fetches and stores a key and then opens a session, and the BLE session itself,
 * whose connection states from GattSessionManager move the flow to AUTHENTICATING and READY. Cloud
 * results arrive on worker threads and are posted to the main handler through Step, which drops
 * them once the QR flow has ended or failed. At most one command is in flight: sendControl writes
 * a frame, and the reply, a timeout, a write failure, a second auth rejection or the session end
 * ends it through finishCommand, which acts only on the first of these.
 */
package com.cyvovik.bydautolock.bydapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.TokenInfoBean;
import com.cyvovik.bydautolock.model.WatchBlueToothKeyStatInfo;
import com.cyvovik.bydautolock.service.BleSessionEndEscalationPolicy;
import com.cyvovik.bydautolock.service.BleSessionReauthPolicy;
import com.cyvovik.bydautolock.service.ConnectionState;
import com.cyvovik.bydautolock.service.GattRssiPoller;
import com.cyvovik.bydautolock.service.GattSessionManager;
import com.cyvovik.bydautolock.service.WatchStyleBleFrameAssembler;
import com.cyvovik.bydautolock.service.WatchStyleDataSendRecv;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydblekeycontrol.blecodec.BydBleCodec;
import com.google.gson.JsonObject;

import java.util.function.LongSupplier;

/**
 * The digital-key flow: the QR onboarding (QR, scan, approval, key issuance) and the BLE key
 * session (connect, authenticate, READY), plus door and trunk commands over that session. All
 * state changes happen on the main thread; the listener hears every one.
 */
public final class WatchBleKeyFlowManager {

    private static final String TAG = "WatchBleKey";

    public enum FlowState {
        IDLE,
        CREATING_QR,
        WAITING_SCAN,
        WAITING_APPROVAL,
        PROVISIONING,
        CONNECTING,
        AUTHENTICATING,
        READY,
        DONE,
        ERROR
    }

    public interface FlowListener {
        void onStateChanged(FlowState state, String message);
        void onQrCodeReady(String uuid);
        /** The issued key; null when the account got no BLE key. */
        void onBleKeyReady(WatchBlueToothKeyStatInfo bleKey);
        void onFlowComplete(String message);
        void onFlowError(FlowState state, String message);
    }

    /** Result of one command over BLE, on the main thread. */
    public interface CommandCallback {
        /** The car did it; doorBits are its door (0-3) and trunk (4) bits afterwards. */
        void onAcked(int doorBits);
        void onFailed(String reason);
    }

    /** Error kinds at the start of an onFlowError message ("kind: detail"). */
    public static final String ERR_QR_EXPIRED = "qr_expired";
    public static final String ERR_NO_DKEY = "no_dkey";
    public static final String ERR_BLE = "ble";
    public static final String ERR_SERVER = "server";

    private static final String COMPLETE_SAVED = "saved";
    /**
     * Passed to onFlowComplete when the credential was stored but carried no BLE key, so no
     * session is opened.
     */
    public static final String COMPLETE_SAVED_NO_VEHICLE = "saved_no_vehicle";

    /** QR payload prefix; the app shows QR_PREFIX + uuid. */
    public static final String QR_PREFIX = "watchQRCode://";

    /**
     * The gap before each QR status request; a new request is scheduled only after the previous
     * reply.
     */
    static final long QR_POLL_MS = 2_000L;
    /**
     * How long a written command may wait for its reply before failing; re-armed on each write.
     */
    static final long COMMAND_REPLY_TIMEOUT_MS = 8_000L;

    private final Context context;
    private final FlowListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final GattSessionManager session;
    /**
     * Allows one re-authentication per command id.
     */
    private final BleSessionReauthPolicy.Budget reauthBudget = new BleSessionReauthPolicy.Budget();
    /**
     * One listener instance, so the same object can be added on READY and removed on session end.
     */
    private final WatchStyleBleFrameAssembler.BleFramePayloadListener commandListener = this::onCommandPayload;

    private FlowState state = FlowState.IDLE;
    /**
     * True from startQrFlow until the session first reaches READY; Step ignores cloud results
     * while it is false.
     */
    private boolean qrFlow;
    private String qrUuid;
    private BydVehicleService qrService;
    private Runnable qrPoll;

    /**
     * Increments per command; commandId is the id of the command now in flight and tells stale
     * callbacks apart.
     */
    private long commandSeq;
    private long commandId;
    private int commandCode;
    private CommandCallback command;
    /**
     * Set while a refused command waits for re-authentication; cleared when it is resent or
     * finished.
     */
    private boolean reauthing;
    /** Generation of a command parked for READY by the session's user; 0 = none. */
    private LongSupplier parkedGeneration = () -> 0L;
    /**
     * Fails the in-flight command when no reply came within COMMAND_REPLY_TIMEOUT_MS.
     */
    private final Runnable commandTimeout = () -> finishCommand(false, -1, "BLE 응답 시간 초과");

    public WatchBleKeyFlowManager(Context context, FlowListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.session = new GattSessionManager(this.context, new GattSessionManager.Listener() {
            @Override public void onConnectionState(ConnectionState s) {
                onSessionState(s);
            }

            @Override public void onSessionEnded(String reason) {
                onSessionGone(reason);
            }
        });
    }

    public FlowState getState() {
        return state;
    }

    /** A session or QR flow is under way (not IDLE, DONE or ERROR). */
    public boolean isStarted() {
        // ERROR and DONE count as not started, so a new flow may begin after either.
        return state != FlowState.IDLE && state != FlowState.DONE && state != FlowState.ERROR;
    }

    public boolean isGattConnected() {
        return session.isConnected();
    }

    /** The open session is authenticating again after the car refused a command. */
    public boolean isReauthing() {
        return reauthing;
    }

    /** A GATT session is open or opening. */
    public boolean isSessionOpen() {
        // True from connect until the session reports IDLE or DISCONNECTED, which may be before
        // the flow reaches READY.
        return session.state() != ConnectionState.IDLE && session.state() != ConnectionState.DISCONNECTED;
    }

    /** Where the session end finds a parked command (see BleSessionEndEscalationPolicy). */
    public void setParkedGeneration(LongSupplier parkedGeneration) {
        this.parkedGeneration = parkedGeneration;
    }

    /** One RSSI read of the READY link for GattRssiPoller; false when none can start. */
    public boolean readRssi(GattRssiPoller.ConnectedRssiSink sink) {
        // Refuses outside READY, so RSSI is read only on an authenticated link.
        return state == FlowState.READY && session.readRssi(sink);
    }

    // ── BLE key session ──────────────────────────────────────────────────

    /** Opens the session with the stored key, to the server-given MAC. False without a key. */
    public boolean startSession(StorageManager storage) {
        String dk = storage.getBleDk();
        String mac = storage.getBleMacAddress();
        Long keyNo = storage.getBleKeyNo();
        // The key, MAC and key number are required; the BLE password is passed as stored.
        if (dk == null || dk.isEmpty() || mac == null || keyNo == null) return false;
        // An open or opening session is reused as is, without reconnecting with the key just read.
        if (isSessionOpen()) return true;
        setState(FlowState.CONNECTING, null);
        session.connect(new GattSessionManager.Key(mac, dk, storage.getBlePassword(), keyNo));
        return true;
    }

    /** Ordered end: the link closes and the flow goes IDLE (DONE while a QR flow is unfinished). */
    public void stop() {
        main.removeCallbacks(qrPoll);
        qrPoll = null;
        if (isSessionOpen()) session.disconnect();
        // A QR flow that has not reached READY ends as DONE; any other started flow returns to
        // IDLE.
        if (isStarted()) setState(qrFlow ? FlowState.DONE : FlowState.IDLE, null);
    }

    private void onSessionState(ConnectionState s) {
        // The guard keeps a repeated AUTH report from notifying the listener again.
        if (s == ConnectionState.AUTH && state != FlowState.AUTHENTICATING) {
            setState(FlowState.AUTHENTICATING, null);
        } else if (s == ConnectionState.PASSED) {
            // Replies are routed to onCommandPayload only once the session is authenticated.
            WatchStyleBleFrameAssembler.INSTANCE.addListener(commandListener);
            setState(FlowState.READY, null);
            // After a re-authentication the refused command is resent with the same id, which
            // re-arms the timeout.
            if (reauthing && command != null) {
                reauthing = false;
                writeCommand();
            }
            if (qrFlow) {
                // Cleared before onFlowComplete, so late Step callbacks from the QR flow are
                // dropped and completion is reported once.
                qrFlow = false;
                listener.onFlowComplete(COMPLETE_SAVED);
            }
        }
    }

    private void onSessionGone(String reason) {
        // Stops routing frames to a session that no longer exists.
        WatchStyleBleFrameAssembler.INSTANCE.removeListener(commandListener);
        // A command in flight fails with the end reason, or "BLE disconnected" when none was
        // given.
        if (command != null) finishCommand(false, -1, reason != null ? reason : "BLE disconnected");
        // A null reason ends here, leaving the flow state unchanged.
        if (reason == null) return;
        LogManager.log(TAG, "OBS|BLE|FLOW|SESSION_END|reason=" + reason);
        // A parked command still owns the outcome: it waits for READY or its readiness timeout.
        // Nothing here suppresses REST, hence false.
        if (BleSessionEndEscalationPolicy.shouldEscalateToErrorOnSessionEnd(state,
                parkedGeneration.getAsLong(), false)) {
            // Only when the policy says so does the session end turn the flow into ERROR.
            fail(ERR_BLE, reason);
        }
    }

    // ── Commands ─────────────────────────────────────────────────────────

    /** Sends a control code (BydBleCodec.CONTROL_*) over the READY session. */
    public void sendControl(int controlCode, CommandCallback cb) {
        if (state != FlowState.READY) {
            // Fails at once on the caller's thread, without touching any command already in
            // flight.
            cb.onFailed("BLE not ready (" + state + ")");
            return;
        }
        // A newer command fails the one in flight first, so each callback is answered exactly
        // once.
        if (command != null) finishCommand(false, -1, "BLE command superseded");
        // Example: with commandSeq 4, this command gets id 5, and a later write failure tagged 4
        // is ignored.
        commandId = ++commandSeq;
        commandCode = controlCode;
        command = cb;
        writeCommand();
    }

    private void writeCommand() {
        final long id = commandId;
        LogManager.log(TAG, "OBS|BLE|SEND|code=" + commandCode + "|id=" + id + "|via=BLE");
        // Removing first keeps a single pending timeout across resends.
        main.removeCallbacks(commandTimeout);
        main.postDelayed(commandTimeout, COMMAND_REPLY_TIMEOUT_MS);
        byte[] frame;
        try {
            frame = BydBleCodec.createControlFrame(commandCode);
        } catch (RuntimeException e) {
            // The codec could not build a frame, which is reported as a missing session key.
            finishCommand(false, -1, "Authentication failed (no session key)");
            return;
        }
        WatchStyleDataSendRecv.INSTANCE.sendFrameData(frame, new WatchStyleDataSendRecv.OnWriteResultListener() {
            @Override public void onWriteEnqueued() {}
            @Override public void onWriteSuccess() {}
            @Override public void onWriteFailed() {
                main.post(() -> {
                    // Checks the id on the main thread, so a late failure of an older write cannot
                    // end a newer command.
                    if (command != null && commandId == id) finishCommand(false, -1, "BLE write failed");
                });
            }
        });
    }

    private void onCommandPayload(byte[] payload) {
        // Frames arriving with no command in flight are ignored.
        if (command == null) return;
        // Classifies the frame against the code of the command now in flight.
        switch (BleSessionReauthPolicy.classify(payload, commandCode, true)) {
            case EXPECTED_CONTROL:
                int result = BydBleCodec.parseControlResult(payload);
                // Result 0 is success; any other value fails the command with that number in the
                // reason.
                if (result == 0) {
                    finishCommand(true, BydBleCodec.parseControlDoorBits(payload), null);
                } else {
                    finishCommand(false, -1, "제어 실패: BLE result=" + result);
                }
                return;
            case SESSION_AUTH_REJECT:
                // The car lost our session: authenticate again, once per command, then resend.
                if (reauthBudget.claim(commandId)) {
                    LogManager.log(TAG, "OBS|BLE|REAUTH|id=" + commandId);
                    reauthing = true;
                    // No timeout runs while re-authenticating; writeCommand starts a new one when
                    // the command is resent after READY.
                    main.removeCallbacks(commandTimeout);
                    session.reauthenticate();
                } else {
                    finishCommand(false, -1, "Authentication failed (session rejected again)");
                }
                return;
            case UNROUTED_CONTROL_REJECT:
                finishCommand(false, -1, "BLE control not routed");
                return;
            default:
                // Auth traffic or another frame (auto-state): not this command's reply.
        }
    }

    private void finishCommand(boolean ok, int doorBits, String reason) {
        CommandCallback cb = command;
        // A second call for the same command returns here, so a late reply after a timeout changes
        // nothing.
        if (cb == null) return;
        command = null;
        reauthing = false;
        main.removeCallbacks(commandTimeout);
        // Door bits are logged in hex only for a success; a failure logs its reason.
        LogManager.log(TAG, "OBS|BLE|RESULT|id=" + commandId + "|ok=" + ok
                + (ok ? "|doorBits=0x" + Integer.toHexString(doorBits) + "|=ACK_BLE" : "|why=" + reason));
        if (ok) cb.onAcked(doorBits);
        else cb.onFailed(reason);
    }

    // ── QR onboarding ────────────────────────────────────────────────────

    /** QR sign-in: QR → scan → approval → key issuance → BLE session → READY. */
    public void startQrFlow(StorageManager storage) {
        qrFlow = true;
        // A separate client for the QR session, not the process-wide one; the region falls back to
        // "KR" when none is stored.
        qrService = new BydVehicleService(BydConfig.fromRegion(
                storage.getRegion() != null ? storage.getRegion() : "KR"));
        setState(FlowState.CREATING_QR, null);
        qrService.createWatchQr(new Step<String>() {
            @Override void ok(String uuid) {
                // Stored before polling starts, so pollQr can tie each status reply to this QR.
                qrUuid = uuid;
                listener.onQrCodeReady(uuid);
                setState(FlowState.WAITING_SCAN, null);
                pollQr(storage);
            }
        });
    }

    private void pollQr(StorageManager storage) {
        // Captured so a reply can be matched against the QR that asked for it.
        final String uuid = qrUuid;
        qrPoll = () -> qrService.watchQrStatus(uuid, new Step<JsonObject>() {
            @Override void ok(JsonObject status) {
                // Drops replies after polling was stopped or a different QR was created.
                if (qrPoll == null || !uuid.equals(qrUuid)) return;
                String s = status.has("status") ? status.get("status").getAsString() : "";
                if ("APPROVED".equals(s)) {
                    qrPoll = null;
                    // The poll stops and key issuance starts; the VIN is null when the status
                    // carried none.
                    provision(storage, status.has("vin") ? status.get("vin").getAsString() : null);
                    return;
                }
                // SCANNED moves the flow to WAITING_APPROVAL only once; polling goes on either
                // way.
                if ("SCANNED".equals(s) && state != FlowState.WAITING_APPROVAL) {
                    setState(FlowState.WAITING_APPROVAL, null);
                }
                main.postDelayed(qrPoll, QR_POLL_MS);
            }

            @Override String kind(String message) {
                // An error text containing "expired" becomes qr_expired; every other error is
                // server.
                return message != null && message.contains("expired") ? ERR_QR_EXPIRED : ERR_SERVER;
            }
        });
        // The first status request goes out QR_POLL_MS after the QR was shown.
        main.postDelayed(qrPoll, QR_POLL_MS);
    }

    /** gain/token → gain/vehicle → gain/bluetooth with the approved session, staged and stored. */
    private void provision(StorageManager storage, String vin) {
        setState(FlowState.PROVISIONING, null);
        // Seeded with the QR uuid; the approved session is already in qrService from
        // watchQrStatus.
        WatchCredentialStaging staging = new WatchCredentialStaging().applyQrUuid(qrUuid);
        qrService.gainToken(vin, new Step<TokenInfoBean>() {
            @Override void ok(TokenInfoBean token) {
                staging.applyToken(token);
                qrService.gainVehicle(vin, new Step<JsonObject>() {
                    @Override void ok(JsonObject vehicle) {
                        staging.applyVehicle(vehicle);
                        qrService.gainBluetooth(vin, new Step<WatchBlueToothKeyStatInfo>() {
                            @Override void ok(WatchBlueToothKeyStatInfo key) {
                                staging.applyBluetoothKey(key);
                                // Runs on the main thread, since Step posts each result there.
                                adopt(storage, staging, key);
                            }
                        });
                    }
                });
            }
        });
    }

    private void adopt(StorageManager storage, WatchCredentialStaging staging, WatchBlueToothKeyStatInfo key) {
        WatchCredentialStaging.Result result = staging.validate(null);
        if (!result.isOk()) {
            // A validation reason starting with "dkey" is reported as no_dkey; any other reason as
            // server.
            fail(result.reason() != null && result.reason().startsWith("dkey") ? ERR_NO_DKEY : ERR_SERVER,
                    result.reason());
            return;
        }
        storage.adoptWatchCredential(staging.buildSnapshot());
        // The issued VIN becomes the selected one only when the user has none selected yet.
        if (staging.effectiveVin() != null && storage.getSelectedVin() == null) {
            storage.setSelectedVin(staging.effectiveVin());
        }
        LogManager.log(TAG, "OBS|QR|SAVED|bleKey=" + !result.isBleKeyMissing());
        // Without a BLE key the credential is kept, but the flow ends as DONE and no session is
        // opened.
        if (result.isBleKeyMissing()) {
            listener.onBleKeyReady(null);
            setState(FlowState.DONE, null);
            listener.onFlowComplete(COMPLETE_SAVED_NO_VEHICLE);
            return;
        }
        listener.onBleKeyReady(key);
        // Reads back the credential just stored; a missing part fails the flow with no_dkey.
        if (!startSession(storage)) fail(ERR_NO_DKEY, "stored key incomplete");
    }

    private void fail(String kind, String detail) {
        // Stops any pending QR poll, so no further status request goes out after an error.
        main.removeCallbacks(qrPoll);
        qrPoll = null;
        setState(FlowState.ERROR, detail);
        listener.onFlowError(FlowState.ERROR, kind + ": " + detail);
    }

    private void setState(FlowState s, String message) {
        // The listener is notified on every call, even when the state is unchanged.
        state = s;
        LogManager.log(TAG, "OBS|BLE|FLOW|state=" + s + (message != null ? "|msg=" + message : ""));
        listener.onStateChanged(s, message);
    }

    /** A cloud step: the result moves to the main thread; an error ends the flow. */
    private abstract class Step<T> implements BydApiCallback<T> {
        abstract void ok(T result);

        String kind(String message) {
            return ERR_SERVER;
        }

        @Override public void onSuccess(T result) {
            main.post(() -> {
                // Results arriving after the QR flow reached READY, DONE or ERROR are dropped.
                if (qrFlow && state != FlowState.ERROR && state != FlowState.DONE) ok(result);
            });
        }

        @Override public void onError(String errorMessage, Exception exception) {
            // Same fallback as the success path's caller expects: error text, then exception
            // message, then "Unknown error".
            String message = errorMessage != null ? errorMessage
                    : exception != null ? String.valueOf(exception.getMessage()) : "Unknown error";
            main.post(() -> {
                // A late error cannot overwrite a flow that already ended, and kind() picks the
                // error kind from the message.
                if (qrFlow && state != FlowState.ERROR && state != FlowState.DONE) fail(kind(message), message);
            });
        }
    }
}
