/*
 * Chains three cloud calls for one VIN, each started from the previous call's success callback on
 * the service's worker thread, and feeds every answer into one staging object. Only after the last
 * call does adopt validate the staged set and write it to storage, so a failure at any stage or at
 * validation leaves storage as it was. Each step's error reaches the listener's onError with that
 * step's stage name, and no later call is made.
 */
package com.cyvovik.bydautolock.bydapi;

import android.content.Context;

import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.TokenInfoBean;
import com.cyvovik.bydautolock.model.WatchBlueToothKeyStatInfo;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.storage.WatchCredentialSnapshot;
import com.google.gson.JsonObject;

/**
 * Key issuance right after account sign-in, with the signed-in session: gain/token →
 * gain/vehicle → gain/bluetooth for the command VIN, staged and checked by
 * WatchCredentialStaging, then stored through StorageManager before onComplete.
 */
public final class SelfWatchAuthFlow {

    /** Called on a worker thread. onError leaves storage as it was. */
    public interface Listener {
        /**
         * Called before each cloud call with a user-facing progress text.
         */
        void onProgress(String message);
        /**
         * Receives a TokenInfoBean rebuilt from the stored snapshot, not the one gain/token
         * returned.
         */
        void onComplete(TokenInfoBean tokenInfo);
        /**
         * stage is one of the STAGE_ names below; message is the server or validation text.
         */
        void onError(String stage, String message);
    }

    /**
     * Stage names reported to onError, one per cloud call plus validate for the final check.
     */
    private static final String STAGE_TOKEN = "gain/token";
    private static final String STAGE_VEHICLE = "gain/vehicle";
    private static final String STAGE_BLUETOOTH = "gain/bluetooth";
    private static final String STAGE_VALIDATE = "validate";

    private SelfWatchAuthFlow() {}

    public static void establish(Context appContext, BydVehicleService service, Listener listener) {
        // A fresh StorageManager over the shared prefs file, so the result is visible to other
        // components.
        StorageManager storage = new StorageManager(appContext);
        // The VIN is resolved once and used for all three calls.
        String vin = storage.resolveCommandVin();
        WatchCredentialStaging staging = new WatchCredentialStaging();
        listener.onProgress("워치 토큰 요청 중…");
        // Each Step supplies only onSuccess; its inherited onError ends the chain, so the next
        // call is never made after a failure.
        service.gainToken(vin, new Step<TokenInfoBean>(STAGE_TOKEN, listener) {
            @Override public void onSuccess(TokenInfoBean token) {
                staging.applyToken(token);
                listener.onProgress("차량 정보 요청 중…");
                service.gainVehicle(vin, new Step<JsonObject>(STAGE_VEHICLE, listener) {
                    @Override public void onSuccess(JsonObject vehicle) {
                        staging.applyVehicle(vehicle);
                        listener.onProgress("블루투스 키 요청 중…");
                        service.gainBluetooth(vin, new Step<WatchBlueToothKeyStatInfo>(STAGE_BLUETOOTH, listener) {
                            @Override public void onSuccess(WatchBlueToothKeyStatInfo key) {
                                staging.applyBluetoothKey(key);
                                // Reached only after all three answers have been staged.
                                adopt(storage, staging, listener);
                            }
                        });
                    }
                });
            }
        });
    }

    private static void adopt(StorageManager storage, WatchCredentialStaging staging, Listener listener) {
        // Checks the complete staged set before anything is written.
        WatchCredentialStaging.Result result = staging.validate(null);
        if (!result.isOk()) {
            LogManager.log("SelfAuth", "VALIDATE|FAIL|" + result.reason());
            // Returns before buildSnapshot and adoptWatchCredential, so storage keeps its previous
            // credential.
            listener.onError(STAGE_VALIDATE, result.reason());
            return;
        }
        WatchCredentialSnapshot snapshot = staging.buildSnapshot();
        // Stored before onComplete, so a listener reading storage in onComplete sees the new
        // credential.
        storage.adoptWatchCredential(snapshot);
        // A result can be ok with no BLE key; the log records which case was adopted and any
        // reason text.
        LogManager.log("SelfAuth", "ADOPT|bleKey=" + !result.isBleKeyMissing()
                + (result.reason() != null ? "|" + result.reason() : ""));
        listener.onComplete(WatchCredentialStaging.toTokenInfoBean(snapshot));
    }

    /** A step's error ends the flow with that stage's name. */
    private abstract static class Step<T> implements BydApiCallback<T> {
        private final String stage;
        private final Listener listener;

        Step(String stage, Listener listener) {
            this.stage = stage;
            this.listener = listener;
        }

        @Override public void onError(String errorMessage, Exception exception) {
            // Prefers the callback's text, then the exception's message (the text "null" when it
            // has none), then "Unknown error".
            String message = errorMessage != null ? errorMessage
                    : exception != null ? String.valueOf(exception.getMessage()) : "Unknown error";
            LogManager.log("SelfAuth", "STEP|FAIL|stage=" + stage);
            listener.onError(stage, message);
        }
    }
}
