/*
 * Acts as a FlowListener that records the latest value of each callback and forwards it to an
 * optional delegate. A screen listener attached later can then catch up through replayInto. attach
 * only stores the delegate, so the caller must call replayInto separately to receive past events.
 * No method here clears the recorded fields, so they persist until the relay is discarded.
 */
package com.cyvovik.bydautolock.ui;

import com.cyvovik.bydautolock.bydapi.WatchBleKeyFlowManager;
import com.cyvovik.bydautolock.model.WatchBlueToothKeyStatInfo;

/**
 * QR 온보딩 BLE FlowListener 중계기. WatchBleKeyFlowManager의 콜백을
 * 생명주기 동안 덮어쓰지 않게 붙잡고, 실제 화면 리스너가 나중에 부착되어도
 * 최신 상태를 한 번 재생(replay)해 줍니다.
 */
public final class QrFlowListenerRelay implements WatchBleKeyFlowManager.FlowListener {

    /**
     * May be null, in which case callbacks are still recorded but not forwarded.
     */
    private WatchBleKeyFlowManager.FlowListener delegate;

    private WatchBleKeyFlowManager.FlowState lastState;
    private String lastMessage;
    private String lastUuid;
    /**
     * This is a separate flag because a null bleKey still counts as ready and must be replayed.
     */
    private boolean bleKeyReady;
    private WatchBlueToothKeyStatInfo lastBleKey;
    private boolean flowComplete;
    private String completeMessage;
    private WatchBleKeyFlowManager.FlowState errorState;
    private String errorMessage;

    public void attach(WatchBleKeyFlowManager.FlowListener l) { delegate = l; }
    public void detach() { delegate = null; }
    public boolean hasDelegate() { return delegate != null; }

    /** attach 직후 최신 상태를 하나의 리스너로 재생한다. */
    public void replayInto(WatchBleKeyFlowManager.FlowListener l) {
        // Replay order is QR code, BLE key, state, error, then completion. If both an error and a
        // completion were recorded, both are replayed.
        if (l == null) return;
        if (lastUuid != null) l.onQrCodeReady(lastUuid);
        if (bleKeyReady) l.onBleKeyReady(lastBleKey);
        if (lastState != null) l.onStateChanged(lastState, lastMessage);
        if (errorState != null) l.onFlowError(errorState, errorMessage);
        if (flowComplete) l.onFlowComplete(completeMessage);
    }

    @Override
    public void onStateChanged(WatchBleKeyFlowManager.FlowState state, String message) {
        lastState = state; lastMessage = message;
        // The delegate is read once into a local, so the null check and the call use the same
        // listener even if attach or detach runs in between.
        WatchBleKeyFlowManager.FlowListener d = delegate;
        if (d != null) d.onStateChanged(state, message);
    }

    @Override
    public void onQrCodeReady(String uuid) {
        lastUuid = uuid;
        WatchBleKeyFlowManager.FlowListener d = delegate;
        if (d != null) d.onQrCodeReady(uuid);
    }

    @Override
    public void onBleKeyReady(WatchBlueToothKeyStatInfo bleKey) {
        bleKeyReady = true; lastBleKey = bleKey;
        WatchBleKeyFlowManager.FlowListener d = delegate;
        if (d != null) d.onBleKeyReady(bleKey);
    }

    @Override
    public void onFlowComplete(String message) {
        flowComplete = true; completeMessage = message;
        WatchBleKeyFlowManager.FlowListener d = delegate;
        if (d != null) d.onFlowComplete(message);
    }

    @Override
    public void onFlowError(WatchBleKeyFlowManager.FlowState state, String message) {
        errorState = state; errorMessage = message;
        WatchBleKeyFlowManager.FlowListener d = delegate;
        if (d != null) d.onFlowError(state, message);
    }
}
