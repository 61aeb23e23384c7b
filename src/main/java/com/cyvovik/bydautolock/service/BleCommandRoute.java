package com.cyvovik.bydautolock.service;

import android.content.Context;
import android.os.Handler;

import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.TransportAuthority;
import com.cyvovik.bydautolock.bydapi.WatchBleKeyFlowManager;
import com.cyvovik.bydautolock.decision.sm.Event;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.WatchBlueToothKeyStatInfo;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.storage.VehicleKeyResolver;

import java.util.function.Consumer;

/**
 * The BLE route of the service's door and trunk commands. With a stored key a command opens the
 * key session; ReadinessCoordinator then sends it over BLE when the session is READY, parks it
 * while the session warms up, and hands it to REST when the session is dead. After the command
 * the link is closed gracefully, unless a hold keeps it. While the session is READY the service
 * reads the link's RSSI through it.
 */
final class BleCommandRoute implements WatchBleKeyFlowManager.FlowListener {

    private static final String TAG = "AutoLockService";

    /** Readiness wait for a parked command; a REST-less command may wait one more period. */
    static final long READINESS_TIMEOUT_MS = 10_000L;
    static final long READINESS_CAP_MS = 20_000L;
    private static final long SUBSCRIPTION_TICK_MS = 1_000L;

    /** Outcome of a command that went the BLE way; doorBits is -1 when the car reported none. */
    interface BleResult {
        void onResult(boolean ok, String reason, int doorBits);
    }

    /** The service's proximity side: the car's advertising, and the READY link's coming and going. */
    interface Proximity {
        boolean advScanRunning();

        /** Wall time of the car's last advertisement; 0 = none yet. */
        long advSeenWall();

        /** The car last reported its power gear in park. */
        boolean parked();

        void onLinkReady();

        void onLinkGone(String reason);
    }

    private final StorageManager storage;
    private final Handler main;
    private final WatchBleKeyFlowManager flow;
    private final ReadinessCoordinator readiness;
    private final GracefulDisconnectScheduler graceful;
    private final AutoStateSubscription subscription;
    private final Proximity proximity;
    private long latestGeneration;
    private boolean shuttingDown;
    private String lastFlowError;
    /** A hold session: the link stays up after commands until released. */
    private boolean hold;
    private boolean linkUp;
    private boolean bleCommandInFlight;

    BleCommandRoute(Context context, StorageManager storage, Handler main,
                    AutoStateSubscription.DoorBitsSink doorBitsSink, Proximity proximity) {
        this.storage = storage;
        this.main = main;
        this.proximity = proximity;
        this.flow = new WatchBleKeyFlowManager(context, this);
        this.readiness = new ReadinessCoordinator(new HandlerReadinessDispatcher(main),
                new BleReadinessQueue(), (generation, ctx) -> generation == latestGeneration,
                READINESS_TIMEOUT_MS,
                BleReadinessQueue.maxExtensionsForCap(READINESS_TIMEOUT_MS, READINESS_CAP_MS),
                new ReadinessCoordinator.ReadinessLogger() {
                    @Override public void timeoutFallback(long generation) {
                        LogManager.log(TAG, "OBS|BLE|READINESS|TIMEOUT_REST|gen=" + generation);
                    }

                    @Override public void deadTransition(WatchBleKeyFlowManager.FlowState s, long generation) {
                        LogManager.log(TAG, "OBS|BLE|READINESS|DEAD_REST|state=" + s + "|gen=" + generation);
                    }

                    @Override public void noAction(boolean ble, long generation) {
                        LogManager.log(TAG, "OBS|BLE|READINESS|NO_ACTION|ble=" + ble + "|gen=" + generation);
                    }
                });
        this.graceful = new GracefulDisconnectScheduler(main::post);
        this.subscription = new AutoStateSubscription(AutoStateSubscription.Mode.CALIBRATED_APPLY, doorBitsSink);
        // Only the latest command can be parked.
        flow.setParkedGeneration(() -> readiness.hasPending() ? latestGeneration : 0L);
    }

    /**
     * Sends a control code (BydBleCodec.CONTROL_*) the BLE way when a key is stored, else runs
     * fireAsRest with the reason it left BLE. kind is null for the trunk. A command without REST
     * credentials ends in result(false, …) when BLE cannot carry it.
     */
    void submit(int controlCode, long generation, Event.CommandKind kind,
                Consumer<TransportAuthority.Reason> fireAsRest, BleResult result) {
        latestGeneration = generation;
        lastFlowError = null;
        if (!storage.hasBleKey()) {
            fireAsRest.accept(TransportAuthority.Reason.NO_BLE_KEY);
            return;
        }
        boolean restEligible = BydServiceHolder.getInstance() != null
                && VehicleKeyResolver.restControlEligible(storage.resolveDoorCredentialMode(),
                kind == Event.CommandKind.LOCK);
        // A parked car the scan has not heard lately is out of BLE reach, unless a link is up. No
        // REST result has proved the car reachable before this command.
        if (BleConnectEconomy.skipBleForStaleAdv(proximity.advScanRunning(), proximity.parked(),
                proximity.advSeenWall(), System.currentTimeMillis(), restEligible,
                !flow.isGattConnected(), false)) {
            LogManager.log(TAG, "OBS|BLE|SKIP_STALE_ADV|gen=" + generation);
            fireAsRest.accept(TransportAuthority.Reason.BLE_NOT_READY);
            return;
        }
        if (!flow.startSession(storage)) {
            fireAsRest.accept(TransportAuthority.Reason.NO_BLE_KEY);
            return;
        }
        readiness.submit(BleReadinessQueue.fold(flow.getState()), flow.isStarted(), true, generation,
                restEligible,
                () -> {
                    bleCommandInFlight = true;
                    flow.sendControl(controlCode, new WatchBleKeyFlowManager.CommandCallback() {
                        @Override public void onAcked(int doorBits) {
                            bleCommandInFlight = false;
                            result.onResult(true, null, doorBits);
                            afterCommand(kind == Event.CommandKind.UNLOCK
                                    ? GracefulDisconnectPolicy.Terminal.UNLOCK_ACK : GracefulDisconnectPolicy.Terminal.LOCK_ACK);
                        }

                        @Override public void onFailed(String reason) {
                            bleCommandInFlight = false;
                            // A silent BLE end hands only a lock to REST.
                            if (restEligible && BleSilentTerminationPolicy.restFallbackOnSilentTermination(kind)) {
                                LogManager.log(TAG, "OBS|BLE|SILENT_END_REST|why=" + reason);
                                fireAsRest.accept(TransportAuthority.Reason.BLE_FAILED);
                            } else {
                                result.onResult(false, reason, -1);
                            }
                            afterCommand(kind == Event.CommandKind.UNLOCK
                                    ? GracefulDisconnectPolicy.Terminal.UNLOCK_FAIL : GracefulDisconnectPolicy.Terminal.LOCK_FAIL);
                        }
                    });
                },
                () -> fireAsRest.accept(TransportAuthority.Reason.BLE_NOT_READY),
                () -> result.onResult(false, lastFlowError != null ? lastFlowError
                        : "BLE 키 세션 준비 실패(" + flow.getState() + ")", -1),
                () -> LogManager.log(TAG, "OBS|BLE|READINESS|PARKED|gen=" + generation));
    }

    /** Closes the link once the command is over and nothing else waits for it. */
    private void afterCommand(GracefulDisconnectPolicy.Terminal terminal) {
        if (hold && GracefulDisconnectPolicy.releasesHoldAfterLockAck(terminal, storage.isServiceEnabled())) {
            hold = false;
            LogManager.log(TAG, "OBS|BLE|HOLD|RELEASE|why=" + terminal);
        }
        graceful.schedule(terminal, new GracefulDisconnectScheduler.TerminalGate() {
            @Override public boolean shuttingDown() { return shuttingDown; }
            @Override public boolean sameSession() { return flow.getState() == WatchBleKeyFlowManager.FlowState.READY; }
            @Override public boolean hasPending() { return readiness.hasPending(); }
            @Override public boolean gattConnected() { return flow.isGattConnected(); }
            @Override public boolean holdActive() { return hold; }
            @Override public void logDecision(boolean hasPending, boolean isConnected, boolean shouldDisconnect) {
                LogManager.log(TAG, "OBS|BLE|GRACEFUL|pending=" + hasPending + "|connected=" + isConnected
                        + "|disconnect=" + shouldDisconnect);
            }
            @Override public void disconnect() { flow.stop(); }
        });
    }

    /** Opens a session to hold: it stays up after commands until releaseHold. */
    void startHold() {
        if (flow.startSession(storage)) hold = true;
    }

    /** Ends the hold; the link closes now unless a command still needs it. */
    void releaseHold(String why) {
        if (!hold) return;
        hold = false;
        LogManager.log(TAG, "OBS|BLE|HOLD|RELEASE|why=" + why);
        if (!readiness.hasPending() && !bleCommandInFlight && flow.isStarted()) flow.stop();
    }

    boolean holdActive() {
        return hold;
    }

    boolean sessionActive() {
        return flow.isSessionOpen();
    }

    boolean reauthing() {
        return flow.isReauthing();
    }

    /** One RSSI read of the READY link (GattRssiPoller.RssiReader). */
    boolean readRssi(GattRssiPoller.ConnectedRssiSink sink) {
        return flow.readRssi(sink);
    }

    void stop() {
        shuttingDown = true;
        readiness.clear();
        subscription.stop("graceful");
        flow.stop();
    }

    // ── Key-flow transitions ─────────────────────────────────────────────

    @Override
    public void onStateChanged(WatchBleKeyFlowManager.FlowState state, String message) {
        if (state == WatchBleKeyFlowManager.FlowState.ERROR) lastFlowError = message;
        readiness.onTransition(state);
        if (state == WatchBleKeyFlowManager.FlowState.READY) {
            if (AutoStateSubscription.AUTO_PROBE_ENABLED) {
                subscription.start();
                main.postDelayed(this::tickSubscription, SUBSCRIPTION_TICK_MS);
            }
        } else if (!flow.isStarted()) {
            subscription.stop(message != null ? message : "session-end");
            hold = false;
        }
        // The service reads the link's RSSI while it is READY.
        boolean up = state == WatchBleKeyFlowManager.FlowState.READY;
        if (up != linkUp) {
            linkUp = up;
            if (up) proximity.onLinkReady();
            else proximity.onLinkGone(message);
        }
    }

    private void tickSubscription() {
        if (!subscription.isActive()) return;
        subscription.tick(System.currentTimeMillis());
        main.postDelayed(this::tickSubscription, SUBSCRIPTION_TICK_MS);
    }

    @Override public void onQrCodeReady(String uuid) {}

    @Override public void onBleKeyReady(WatchBlueToothKeyStatInfo bleKey) {}

    @Override public void onFlowComplete(String message) {}

    @Override public void onFlowError(WatchBleKeyFlowManager.FlowState state, String message) {
        LogManager.log(TAG, "OBS|BLE|FLOW_ERROR|" + message);
    }
}
