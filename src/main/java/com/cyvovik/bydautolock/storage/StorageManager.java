package com.cyvovik.bydautolock.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings and credentials in one SharedPreferences file. Every value lives in the prefs, not in
 * fields, so any number of instances (widgets, tile, LogManager build their own) read the same
 * state. Nothing here logs through LogManager, because LogManager builds one of these for every
 * DB write.
 */
public class StorageManager {
    private static final String PREFS_NAME = "autolock_settings";

    // Account login (BydVehicleService).
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PIN = "pin";
    private static final String KEY_REGION = "region";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SIGN_TOKEN = "sign_token";
    private static final String KEY_ENCRY_TOKEN = "encry_token";
    private static final String KEY_HAS_CREDENTIALS = "has_credentials";
    private static final String KEY_VINS = "vins";
    private static final String KEY_SELECTED_VIN = "selected_vin";
    private static final String KEY_AUTH_INVALID = "auth_invalid";

    // Watch key. Its tokens share names with the account tokens but are other values, so they
    // have keys of their own; a re-login must not overwrite them.
    private static final String KEY_WATCH_VIN = "watch_vin";
    private static final String KEY_WATCH_CONTROL_PWD = "watch_control_pwd";
    private static final String KEY_WATCH_SIGN_TOKEN = "watch_sign_token";
    private static final String KEY_WATCH_ENCRY_TOKEN = "watch_encry_token";
    private static final String KEY_BLE_DK = "ble_dk";
    private static final String KEY_BLE_KEY_NO = "ble_key_no";
    private static final String KEY_BLE_PASSWORD = "ble_password";
    private static final String KEY_BLE_AUTH_PROTOCOL = "ble_auth_protocol";
    private static final String KEY_WATCH_IDENTIFIER = "watch_identifier";
    private static final String KEY_WATCH_USER_TYPE = "watch_user_type";
    private static final String KEY_WATCH_VEHICLE_JSON = "watch_vehicle_json";

    // Vehicle BLE address. device_mac is the registered car, ble_mac_address the address in use.
    private static final String KEY_BLE_MAC_ADDRESS = "ble_mac_address";
    private static final String KEY_BLE_MAC_SOURCE = "ble_mac_source";
    private static final String KEY_DEVICE_MAC = "device_mac";
    private static final String BLE_MAC_SOURCE_MANUAL = "manual-pick";
    private static final String BLE_MAC_SOURCE_SERVER = "server";

    private static final String KEY_CAR_MODEL = "car_model";
    private static final String KEY_UNLOCK_RSSI = "unlock_rssi";
    private static final String KEY_LOCK_RSSI = "lock_rssi";
    private static final String KEY_AC_TARGET_TEMP = "ac_target_temp";
    private static final String KEY_AC_WIND_LEVEL = "ac_wind_level";
    private static final String KEY_AC_CYCLE_MODE = "ac_cycle_mode";
    private static final String KEY_AUTO_AC_ON_UNLOCK = "auto_ac_on_unlock";
    private static final String KEY_AUTO_AC_OFF_ON_LOCK = "auto_ac_off_on_lock";
    private static final String KEY_AUTO_UNLOCK_ON_APPROACH = "auto_unlock_on_approach";
    private static final String KEY_AUTO_LOCK_ON_DEPARTURE = "auto_lock_on_departure";
    private static final String KEY_SHAKE_TO_LOCK = "shake_to_lock";
    private static final String KEY_SERVICE_ENABLED = "service_enabled";
    private static final String KEY_MASTER_PAUSED = "master_paused";
    private static final String KEY_DEBUG_LOGGING_ENABLED = "debug_logging_enabled";

    private static final String KEY_AUDIO_BT_MAC = "audio_bt_mac";
    private static final String KEY_AUDIO_BT_NAME = "audio_bt_name";
    private static final String KEY_AUDIO_BT_PROMPT_SHOWN = "audio_bt_prompt_shown";

    private static final String KEY_ONBOARDING_SKIPPED = "onboarding_skipped";
    private static final String KEY_BT_KEY_ENTRY_DONE = "bt_key_entry_done";
    private static final String KEY_BT_KEY_GATE_STEP_PREFIX = "bt_key_gate_step_";
    private static final String KEY_LAST_SEEN_VERSION_CODE = "last_seen_version_code";
    private static final String KEY_CONTROL_PWD_PROBE_DAY = "control_pwd_probe_day";
    private static final String KEY_CREDENTIAL_LOCKOUT_CODE = "credential_lockout_code";
    private static final String KEY_OPENING_LATCH_MS_PREFIX = "opening_latch_ms_";

    // Written by the service for widgets and screens that are not bound to it.
    private static final String KEY_UI_BUSY_KINDS = "ui_busy_kinds";
    private static final String KEY_UI_CLIMATE_BELIEF = "ui_climate_belief";
    private static final String KEY_UI_CLIMATE_UNKNOWN_CONFIRMED = "ui_climate_unknown_confirmed";
    private static final String KEY_UI_TRUNK_OPEN = "ui_trunk_open";

    /** Separator of the busy kinds list, e.g. "LOCK,AC". */
    private static final String BUSY_KINDS_SEPARATOR = ",";

    /** Removed by logout(). Vehicle settings, thresholds and toggles stay. */
    private static final String[] CREDENTIAL_KEYS = {
            KEY_USERNAME, KEY_PASSWORD, KEY_PIN, KEY_USER_ID, KEY_SIGN_TOKEN, KEY_ENCRY_TOKEN,
            KEY_HAS_CREDENTIALS, KEY_VINS, KEY_SELECTED_VIN, KEY_AUTH_INVALID,
            KEY_WATCH_VIN, KEY_WATCH_CONTROL_PWD, KEY_WATCH_SIGN_TOKEN, KEY_WATCH_ENCRY_TOKEN,
            KEY_BLE_DK, KEY_BLE_KEY_NO, KEY_BLE_PASSWORD, KEY_BLE_AUTH_PROTOCOL,
            KEY_WATCH_IDENTIFIER, KEY_WATCH_USER_TYPE, KEY_WATCH_VEHICLE_JSON,
    };

    private final SharedPreferences prefs;

    /** Cheap: the context caches the prefs file after the first load. */
    public StorageManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── Account ──────────────────────────────────────────────────────────────

    public String getUsername() { return prefs.getString(KEY_USERNAME, null); }
    public void setUsername(String value) { putString(KEY_USERNAME, value); }

    public String getPassword() { return prefs.getString(KEY_PASSWORD, null); }
    public void setPassword(String value) { putString(KEY_PASSWORD, value); }

    public String getPin() { return prefs.getString(KEY_PIN, null); }
    public void setPin(String value) { putString(KEY_PIN, value); }

    public String getRegion() { return prefs.getString(KEY_REGION, null); }
    public void setRegion(String value) { putString(KEY_REGION, value); }

    public void setUserId(String value) { putString(KEY_USER_ID, value); }

    /** Account-login token, not the watch key's. */
    public void setSignToken(String value) { putString(KEY_SIGN_TOKEN, value); }

    /** Account-login token, not the watch key's. */
    public void setEncryToken(String value) { putString(KEY_ENCRY_TOKEN, value); }

    public String getSignToken() { return prefs.getString(KEY_SIGN_TOKEN, null); }

    public String getEncryToken() { return prefs.getString(KEY_ENCRY_TOKEN, null); }

    public boolean hasCredentials() { return prefs.getBoolean(KEY_HAS_CREDENTIALS, false); }
    public void setHasCredentials(boolean value) { putBoolean(KEY_HAS_CREDENTIALS, value); }

    /** Comma-joined VIN list. */
    public String getVins() { return prefs.getString(KEY_VINS, null); }
    public void setVins(String value) { putString(KEY_VINS, value); }

    public String getSelectedVin() { return prefs.getString(KEY_SELECTED_VIN, null); }
    public void setSelectedVin(String value) { putString(KEY_SELECTED_VIN, value); }

    public boolean isAuthInvalid() { return prefs.getBoolean(KEY_AUTH_INVALID, false); }

    // ── Watch key ────────────────────────────────────────────────────────────

    public String getWatchVin() { return prefs.getString(KEY_WATCH_VIN, null); }

    public String getWatchControlPwd() { return prefs.getString(KEY_WATCH_CONTROL_PWD, null); }

    public String getBleDk() { return prefs.getString(KEY_BLE_DK, null); }

    public String getBlePassword() { return prefs.getString(KEY_BLE_PASSWORD, null); }

    /** Null when no key number is stored. */
    public Long getBleKeyNo() {
        return prefs.contains(KEY_BLE_KEY_NO) ? prefs.getLong(KEY_BLE_KEY_NO, 0L) : null;
    }

    public boolean hasBleKey() { return !isEmpty(getBleDk()); }

    /** The raw gain/vehicle JSON of the adopted key. */
    public String getWatchVehicleJson() { return prefs.getString(KEY_WATCH_VEHICLE_JSON, null); }

    /**
     * Stores what key issuance adopted, in one write; fields it lacks are removed. Its BLE MAC
     * becomes the registered car and wins over a manual pick.
     */
    public void adoptWatchCredential(WatchCredentialSnapshot s) {
        SharedPreferences.Editor e = prefs.edit();
        putOrRemove(e, KEY_WATCH_ENCRY_TOKEN, s.encryToken);
        putOrRemove(e, KEY_WATCH_SIGN_TOKEN, s.signToken);
        putOrRemove(e, KEY_WATCH_CONTROL_PWD, s.controlPwd);
        putOrRemove(e, KEY_WATCH_IDENTIFIER, s.identifier);
        putOrRemove(e, KEY_WATCH_USER_TYPE, s.userType);
        putOrRemove(e, KEY_WATCH_VIN, s.watchVin);
        putOrRemove(e, KEY_WATCH_VEHICLE_JSON, s.vehicleJson);
        putOrRemove(e, KEY_BLE_DK, s.dkey);
        putOrRemove(e, KEY_BLE_PASSWORD, s.blePassword);
        if (s.keyNo != null) e.putLong(KEY_BLE_KEY_NO, s.keyNo); else e.remove(KEY_BLE_KEY_NO);
        if (s.authProtocol != null) e.putInt(KEY_BLE_AUTH_PROTOCOL, s.authProtocol); else e.remove(KEY_BLE_AUTH_PROTOCOL);
        if (!isEmpty(s.bleMac)) {
            e.putString(KEY_BLE_MAC_ADDRESS, s.bleMac)
                    .putString(KEY_BLE_MAC_SOURCE, BLE_MAC_SOURCE_SERVER)
                    .putString(KEY_DEVICE_MAC, s.bleMac);
        }
        e.apply();
    }

    private static void putOrRemove(SharedPreferences.Editor e, String key, String value) {
        if (value != null) e.putString(key, value); else e.remove(key);
    }

    // ── Derived credential state ─────────────────────────────────────────────

    /** The VIN commands go to: the selected one, else the watch key's. May be null. */
    public String resolveCommandVin() {
        String selected = getSelectedVin();
        return isEmpty(selected) ? getWatchVin() : selected;
    }

    public VehicleKeyResolver.DoorCredentialMode resolveDoorCredentialMode() {
        return VehicleKeyResolver.resolveDoorCredentialMode(getPin(), getWatchControlPwd());
    }

    /** Some way to open the doors: a REST secret or a BLE key. */
    public boolean hasDoorCredential() {
        return resolveDoorCredentialMode() != VehicleKeyResolver.DoorCredentialMode.NONE
                || hasBleKey();
    }

    /** Logged in with a vehicle to command. */
    public boolean canControlVehicle() {
        return hasCredentials() && !isEmpty(resolveCommandVin());
    }

    // ── Vehicle BLE address ──────────────────────────────────────────────────

    public String getBleMacAddress() { return prefs.getString(KEY_BLE_MAC_ADDRESS, null); }

    public String getBleMacSource() { return prefs.getString(KEY_BLE_MAC_SOURCE, null); }

    public String getDeviceMac() { return prefs.getString(KEY_DEVICE_MAC, null); }

    /**
     * Registers a scanned address as the car. It also becomes the registered device MAC, which is
     * what onboarding checks. The name is not kept.
     */
    public void commitManualBleMac(String address, String name) {
        prefs.edit()
                .putString(KEY_BLE_MAC_ADDRESS, address)
                .putString(KEY_BLE_MAC_SOURCE, BLE_MAC_SOURCE_MANUAL)
                .putString(KEY_DEVICE_MAC, address)
                .apply();
    }

    /**
     * A manual pick may replace nothing or an earlier manual pick. An address from any other
     * source (the server) wins, since nearby cars all advertise the same name.
     */
    public static boolean manualPickMayOverwrite(String currentMac, String currentSource,
                                                 String picked) {
        if (currentMac == null || currentMac.trim().isEmpty()) return true;
        return BLE_MAC_SOURCE_MANUAL.equals(currentSource);
    }

    // ── Vehicle and thresholds ───────────────────────────────────────────────

    /** Never null; "" means no model chosen. */
    public String getCarModel() { return prefs.getString(KEY_CAR_MODEL, ""); }
    public void setCarModel(String value) { putString(KEY_CAR_MODEL, value); }

    public int getUnlockRssi() { return prefs.getInt(KEY_UNLOCK_RSSI, -70); }
    public void setUnlockRssi(int value) { putInt(KEY_UNLOCK_RSSI, value); }

    public int getLockRssi() { return prefs.getInt(KEY_LOCK_RSSI, -85); }
    public void setLockRssi(int value) { putInt(KEY_LOCK_RSSI, value); }

    // ── Climate ──────────────────────────────────────────────────────────────

    public float getAcTargetTemp() { return prefs.getFloat(KEY_AC_TARGET_TEMP, 22.0f); }
    public void setAcTargetTemp(float value) { prefs.edit().putFloat(KEY_AC_TARGET_TEMP, value).apply(); }

    /** Spinner index; 0 means no fan level is sent. */
    public int getAcWindLevel() { return prefs.getInt(KEY_AC_WIND_LEVEL, 0); }
    public void setAcWindLevel(int value) { putInt(KEY_AC_WIND_LEVEL, value); }

    /** 1 or 2, not a spinner index. 2 is what spinner position 0 stores. */
    public int getAcCycleMode() { return prefs.getInt(KEY_AC_CYCLE_MODE, 2); }
    public void setAcCycleMode(int value) { putInt(KEY_AC_CYCLE_MODE, value); }

    public boolean isAutoAcOnUnlock() { return prefs.getBoolean(KEY_AUTO_AC_ON_UNLOCK, false); }
    public void setAutoAcOnUnlock(boolean value) { putBoolean(KEY_AUTO_AC_ON_UNLOCK, value); }

    public boolean isAutoAcOffOnLock() { return prefs.getBoolean(KEY_AUTO_AC_OFF_ON_LOCK, false); }
    public void setAutoAcOffOnLock(boolean value) { putBoolean(KEY_AUTO_AC_OFF_ON_LOCK, value); }

    // ── Automation switches ──────────────────────────────────────────────────

    public boolean isAutoUnlockOnApproach() { return prefs.getBoolean(KEY_AUTO_UNLOCK_ON_APPROACH, false); }
    public void setAutoUnlockOnApproach(boolean value) { putBoolean(KEY_AUTO_UNLOCK_ON_APPROACH, value); }

    public boolean isAutoLockOnDeparture() { return prefs.getBoolean(KEY_AUTO_LOCK_ON_DEPARTURE, false); }
    public void setAutoLockOnDeparture(boolean value) { putBoolean(KEY_AUTO_LOCK_ON_DEPARTURE, value); }

    public boolean isShakeToLock() { return prefs.getBoolean(KEY_SHAKE_TO_LOCK, false); }
    public void setShakeToLock(boolean value) { putBoolean(KEY_SHAKE_TO_LOCK, value); }

    public boolean isServiceEnabled() { return prefs.getBoolean(KEY_SERVICE_ENABLED, false); }
    public void setServiceEnabled(boolean value) { putBoolean(KEY_SERVICE_ENABLED, value); }

    public boolean isMasterPaused() { return prefs.getBoolean(KEY_MASTER_PAUSED, false); }
    /** Written only by the service's pause toggle. */
    public void setMasterPaused(boolean value) { putBoolean(KEY_MASTER_PAUSED, value); }

    public boolean isDebugLoggingEnabled() { return prefs.getBoolean(KEY_DEBUG_LOGGING_ENABLED, false); }
    public void setDebugLoggingEnabled(boolean value) { putBoolean(KEY_DEBUG_LOGGING_ENABLED, value); }

    // ── Audio Bluetooth ──────────────────────────────────────────────────────

    public String getAudioBtMac() { return prefs.getString(KEY_AUDIO_BT_MAC, null); }
    public void setAudioBtMac(String value) { putString(KEY_AUDIO_BT_MAC, value); }

    public String getAudioBtName() { return prefs.getString(KEY_AUDIO_BT_NAME, null); }
    public void setAudioBtName(String value) { putString(KEY_AUDIO_BT_NAME, value); }

    public void clearAudioBt() {
        prefs.edit().remove(KEY_AUDIO_BT_MAC).remove(KEY_AUDIO_BT_NAME).apply();
    }

    public boolean isAudioBtConfigured() { return !isEmpty(getAudioBtMac()); }

    public boolean isAudioBtPromptShown() { return prefs.getBoolean(KEY_AUDIO_BT_PROMPT_SHOWN, false); }
    public void setAudioBtPromptShown(boolean value) { putBoolean(KEY_AUDIO_BT_PROMPT_SHOWN, value); }

    // ── Onboarding ───────────────────────────────────────────────────────────

    public boolean isOnboardingSkipped() { return prefs.getBoolean(KEY_ONBOARDING_SKIPPED, false); }
    public void setOnboardingSkipped(boolean value) { putBoolean(KEY_ONBOARDING_SKIPPED, value); }

    public boolean isBtKeyEntryDone() { return prefs.getBoolean(KEY_BT_KEY_ENTRY_DONE, false); }
    public void setBtKeyEntryDone(boolean value) { putBoolean(KEY_BT_KEY_ENTRY_DONE, value); }

    /** Kept per username; 0 when none is stored. */
    public int getBtKeyGateStep(String username) {
        return prefs.getInt(KEY_BT_KEY_GATE_STEP_PREFIX + username, 0);
    }
    public void setBtKeyGateStep(String username, int step) {
        putInt(KEY_BT_KEY_GATE_STEP_PREFIX + username, step);
    }

    /** 0 until the first launch that stores one. */
    public int getLastSeenVersionCode() { return prefs.getInt(KEY_LAST_SEEN_VERSION_CODE, 0); }
    public void setLastSeenVersionCode(int value) { putInt(KEY_LAST_SEEN_VERSION_CODE, value); }

    // ── Control password lockout ─────────────────────────────────────────────

    /** Local day as yyyyMMdd; 0 when never probed. */
    public int getControlPwdProbeDay() { return prefs.getInt(KEY_CONTROL_PWD_PROBE_DAY, 0); }
    public void setControlPwdProbeDay(int value) { putInt(KEY_CONTROL_PWD_PROBE_DAY, value); }

    public int getCredentialLockoutCode() { return prefs.getInt(KEY_CREDENTIAL_LOCKOUT_CODE, 0); }
    public void setCredentialLockoutCode(int value) { putInt(KEY_CREDENTIAL_LOCKOUT_CODE, value); }

    // ── Opening latches ──────────────────────────────────────────────────────

    /** Arm time for "cabin", "trunk" or "hood"; 0 means not latched. */
    public long getOpeningLatchMs(String axis) {
        return prefs.getLong(KEY_OPENING_LATCH_MS_PREFIX + axis, 0L);
    }
    public void setOpeningLatchMs(String axis, long ms) {
        prefs.edit().putLong(KEY_OPENING_LATCH_MS_PREFIX + axis, ms).apply();
    }

    // ── UI mirror written by the service ─────────────────────────────────────

    /** Kinds with a command in flight, joined by BUSY_KINDS_SEPARATOR. */
    public String getUiBusyKinds() { return prefs.getString(KEY_UI_BUSY_KINDS, null); }

    /** Compares whole tokens, so "LOCK" does not match "UNLOCK". */
    public static boolean busyContains(String kinds, String kind) {
        if (kinds == null || kind == null) return false;
        for (String token : kinds.split(BUSY_KINDS_SEPARATOR)) {
            if (token.trim().equals(kind)) return true;
        }
        return false;
    }

    public boolean isUiBusy(String kind) { return busyContains(getUiBusyKinds(), kind); }

    /** True on, false off, null when nothing is stored (unknown). */
    public Boolean getUiClimateBelief() {
        return prefs.contains(KEY_UI_CLIMATE_BELIEF)
                ? prefs.getBoolean(KEY_UI_CLIMATE_BELIEF, false) : null;
    }

    public boolean isUiClimateUnknownConfirmed() {
        return prefs.getBoolean(KEY_UI_CLIMATE_UNKNOWN_CONFIRMED, false);
    }

    public boolean isUiTrunkOpen() { return prefs.getBoolean(KEY_UI_TRUNK_OPEN, false); }

    /** Adds or removes one kind; the others in the list stay. */
    public void setUiBusy(String kind, boolean busy) {
        StringBuilder sb = new StringBuilder();
        String kinds = getUiBusyKinds();
        if (kinds != null) {
            for (String token : kinds.split(BUSY_KINDS_SEPARATOR)) {
                String t = token.trim();
                if (t.isEmpty() || t.equals(kind)) continue;
                if (sb.length() > 0) sb.append(BUSY_KINDS_SEPARATOR);
                sb.append(t);
            }
        }
        if (busy) {
            if (sb.length() > 0) sb.append(BUSY_KINDS_SEPARATOR);
            sb.append(kind);
        }
        putString(KEY_UI_BUSY_KINDS, sb.toString());
    }

    /** Null removes the belief, so it reads as unknown again. */
    public void setUiClimateBelief(Boolean on) {
        if (on == null) {
            prefs.edit().remove(KEY_UI_CLIMATE_BELIEF).apply();
        } else {
            putBoolean(KEY_UI_CLIMATE_BELIEF, on);
        }
    }

    public void setUiClimateUnknownConfirmed(boolean value) {
        putBoolean(KEY_UI_CLIMATE_UNKNOWN_CONFIRMED, value);
    }

    public void setUiTrunkOpen(boolean value) { putBoolean(KEY_UI_TRUNK_OPEN, value); }

    /** Forgets every UI mirror value, as after a logout. */
    public void clearUiMirror() {
        prefs.edit()
                .remove(KEY_UI_BUSY_KINDS)
                .remove(KEY_UI_CLIMATE_BELIEF)
                .remove(KEY_UI_CLIMATE_UNKNOWN_CONFIRMED)
                .remove(KEY_UI_TRUNK_OPEN)
                .apply();
    }

    // ── Logout ───────────────────────────────────────────────────────────────

    /** Removes account and watch-key credentials in one write. */
    public void logout() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : CREDENTIAL_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    private void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }

    private void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    private void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
