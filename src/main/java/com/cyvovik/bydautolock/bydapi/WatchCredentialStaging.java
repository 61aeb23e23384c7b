/*
 * Gathers credential pieces from the gain/token, gain/vehicle and gain/bluetooth responses plus a
 * QR UUID, and keeps bluetooth values ahead of the vehicle hints when both are present. applyToken
 * replaces every token field at once. applyVehicle and applyBluetoothKey only overwrite a field
 * with a non-empty or non-null value, so earlier values survive partial responses. validate needs
 * applyToken to have been called; it checks the required fields, the dkey and agreement between
 * the sources, and returns a Result. buildSnapshot assembles the adopted values through the fresh*
 * and effectiveVin selectors, and static helpers read the vehicle JSON leniently and turn a
 * snapshot back into a TokenInfoBean.
 */
package com.cyvovik.bydautolock.bydapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.TokenInfoBean;
import com.cyvovik.bydautolock.model.WatchBlueToothKeyStatInfo;
import com.cyvovik.bydautolock.storage.WatchCredentialSnapshot;

import java.util.Map;

/**
 * SelfAuth 자가인증 자격증명 수집.
 *
 * gain/token → gain/vehicle(→ gain/bluetooth)로 수집되는 토큰 필드와 BLE 디지털키를
 * 임시 보관(staging)하고, validate()로 일관성을 검사한 뒤 buildSnapshot()으로 스냅샷을 만든다.
 */
public final class WatchCredentialStaging {

    // ── gain/token ───────────────────────────────────────────────────
    private boolean tokenApplied;
    /**
     * All of these are set together by applyToken, nulls included. validate lets controlPwd be
     * empty, but isCommandCredentialComplete requires it.
     */
    private String encryToken;
    private String signToken;
    private String controlPwd;
    private String identifier;
    private String userType;
    private String tokenVin;

    // ── gain/vehicle 1차 BLE 힌트 (fallback 용) ──────────────────────
    private String vehicleJson;
    /**
     * These hints are used only when the matching bluetooth field is empty or null. validate also
     * rejects a bluetooth MAC or dkey that differs from them.
     */
    private String vehicleMac;
    private String vehicleDkey;
    private Long vehicleKeyNo;

    // ── gain/bluetooth (BLE 페이로드, 최신 우선) ─────────────────────
    private String keyDk;
    /**
     * keyPassword and keyAuthProtocol have no vehicle counterpart, so the snapshot carries them as
     * last set, or null.
     */
    private String keyPassword;
    private Long keyNo;
    private Integer keyAuthProtocol;
    private String keyMac;
    private String keyVin;

    /** QR 문자열의 UUID. */
    private String qrUuid;

    /** gain/token 응답 수신. */
    public WatchCredentialStaging applyToken(TokenInfoBean token) {
        // A null token changes nothing, so if no token was ever applied, validate still fails with
        // the not-applied reason.
        if (token == null) return this;
        // The flag is set even if every getter returns null. validate then reports the first
        // missing field instead of the not-applied reason.
        tokenApplied = true;
        encryToken = token.getEncryToken();
        signToken = token.getSignToken();
        controlPwd = token.getControlPwd();
        identifier = token.getIdentifier();
        userType = token.getUserType();
        tokenVin = token.getVin();
        return this;
    }

    /**
     * gain/vehicle 응답 적용. BLE 디지털키 힌트(MAC/dkey/keyNumber)를 모음.
     */
    public WatchCredentialStaging applyVehicle(JsonObject vehicleData) {
        if (vehicleData == null) return this;
        // The raw JSON is stored even when no BLE hints are found, and each call replaces it.
        vehicleJson = vehicleData.toString();

        // The dto is taken from the root if present, otherwise from inside cfVechicle.
        JsonObject wbd = watchBluetoothDtoOf(vehicleData);
        JsonObject cf = objectAt(vehicleData, "cfVechicle");
        // 진단 로그: dto 구조(키 목록·타입·길이)만 기록하고 값은 남기지 않는다
        StringBuilder sb = new StringBuilder("GAIN_VEHICLE_DTO|cfVechicle=").append(cf != null)
                .append("|watchBluetoothDto=").append(wbd != null);
        // The log lists only the dto's key names. If there is no dto but cfVechicle exists,
        // cfVechicle's key names are listed instead.
        if (wbd != null) {
            sb.append("|dtoKeys=");
            boolean first = true;
            for (Map.Entry<String, JsonElement> en : wbd.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(en.getKey());
            }
            JsonObject wbi = objectAt(wbd, "watchBluetoothInfo");
            sb.append("|watchBluetoothInfo=").append(wbi != null)
              .append("|biType=").append(jsonTypeOf(wbd, "watchBluetoothInfo"))
              .append("|fnType=").append(jsonTypeOf(wbd, "functionCode"));
            if (wbi != null) {
                String d = nullableStringAt(wbi, "dkey");
                // -1 marks an absent dkey, which keeps it apart from an empty one of length 0.
                sb.append("|dkeyLen=").append(d == null ? -1 : d.length())
                  .append("|keyNumber=").append(nullableStringAt(wbi, "keyNumber") != null);
            }
            String m = nullableStringAt(wbd, "macAddress");
            sb.append("|macLen=").append(m == null ? -1 : m.length());
        } else if (cf != null) {
            sb.append("|cfKeys=");
            boolean cfFirst = true;
            for (Map.Entry<String, JsonElement> en : cf.entrySet()) {
                if (!cfFirst) sb.append(',');
                cfFirst = false;
                sb.append(en.getKey());
            }
        }
        LogManager.log("SelfAuth", sb.toString());
        if (wbd != null) {
            String mac = nullableStringAt(wbd, "macAddress");
            // An empty or missing MAC leaves the earlier vehicleMac in place.
            if (!isEmpty(mac)) vehicleMac = mac;
            JsonObject info = objectAt(wbd, "watchBluetoothInfo");
            if (info != null) {
                String dk = nullableStringAt(info, "dkey");
                if (!isEmpty(dk)) vehicleDkey = dk;
                // With Gson, keyNumber may be a number or a numeric string, so "12" becomes 12L. A
                // value that cannot be read as a long is ignored and the previous vehicleKeyNo is
                // kept.
                if (info.has("keyNumber") && !info.get("keyNumber").isJsonNull()) {
                    try { vehicleKeyNo = info.get("keyNumber").getAsLong(); } catch (Exception ignored) {}
                }
            }
        }
        return this;
    }

    /** QR UUID 적용(빈 값은 무시). */
    public WatchCredentialStaging applyQrUuid(String uuid) {
        if (!isEmpty(uuid)) qrUuid = uuid;
        return this;
    }

    /** gain/bluetooth 응답 적용(발급된 실제 디지털키 — 비어 있지 않은 값만 덮어씀). */
    public WatchCredentialStaging applyBluetoothKey(WatchBlueToothKeyStatInfo key) {
        if (key == null) return this;
        // A later response with a blank dk keeps the earlier one. keyNo and keyAuthProtocol are
        // replaced by any non-null value, 0 included.
        if (!isEmpty(key.getDk())) keyDk = key.getDk();
        if (!isEmpty(key.getBlueToothPassword())) keyPassword = key.getBlueToothPassword();
        if (key.getEmpowerBluetoothKeyNo() != null) keyNo = key.getEmpowerBluetoothKeyNo();
        if (key.getAuthBluetoothProtocol() != null) keyAuthProtocol = key.getAuthBluetoothProtocol();
        if (!isEmpty(key.getBluetoothMacAddress())) keyMac = key.getBluetoothMacAddress();
        if (!isEmpty(key.getVin())) keyVin = key.getVin();
        return this;
    }

    /** 채택될 MAC(최신 우선 → 1차 fallback). */
    public String freshMac() { return !isEmpty(keyMac) ? keyMac : vehicleMac; }

    /** 채택될 dkey(최신 우선 → 1차 fallback). */
    public String freshDkey() { return !isEmpty(keyDk) ? keyDk : vehicleDkey; }

    /** 채택될 keyNo(최신 우선 → 1차). */
    private Long freshKeyNo() { return keyNo != null ? keyNo : vehicleKeyNo; }

    /** 채택될 VIN(bluetooth 우선 → token). */
    public String effectiveVin() { return !isEmpty(keyVin) ? keyVin : tokenVin; }

    /**
     * 수집된 자격증명의 일관성 검증.
     * fallbackDkeyHexFromPayload 는 수집된 dkey 가 없을 때 대신 인정하는 값이다.
     */
    public Result validate(String fallbackDkeyHexFromPayload) {
        // Checks run in a fixed order: token applied, required fields, dkey presence, then VIN,
        // MAC and dkey agreement. The first failure wins.
        if (!tokenApplied) return Result.fail("gain/token 응답 미적용");
        // false means an empty controlPwd passes here.
        String missing = firstMissingCredentialField(encryToken, signToken, controlPwd,
                identifier, userType, effectiveVin(), false);
        if (missing != null) return Result.fail(missing + " 없음(QR 재인증 필요 — restoreToken 자격 요건)");
        // dkey 없음: MAC 이 있으면 BLE 없이 성공, MAC 도 없으면 실패
        if (isEmpty(!isEmpty(freshDkey()) ? freshDkey() : fallbackDkeyHexFromPayload)) {
            // With a MAC but no dkey, the result is a success with bleKeyMissing set. It returns
            // before the VIN, MAC and dkey agreement checks below.
            if (!isEmpty(!isEmpty(keyMac) ? keyMac : vehicleMac)) {
                String bleDetail = "서버가 이번 라운드에 BLE 디지털키를 주지 않았다(userType=" + userType + ")";
                return Result.okWithoutBleKey("dkey 없음(" + bleDetail
                        + ") - MAC·토큰은 저장하고 BLE 제어만 비활성으로 진행");
            }
            // The sub-account hint is added only when userType is not "0". For example, userType
            // "2" gets the hint, while "0" gets the bare message.
            return Result.fail("dkey 없음(gain/vehicle·gain/bluetooth 모두 미제공, 저장 폴백도 없음)"
                    + (!isEmpty(userType) && !"0".equals(userType)
                    ? " — 보조계정(userType=" + userType
                    + ")은 BLE키 발급 불가, 차주(userType=0) 계정으로 스캔 필요"
                    : ""));
        }
        // A mismatch needs both VINs. If only one side is present the check passes, and
        // effectiveVin picks whichever exists.
        if (!isEmpty(keyVin) && !isEmpty(tokenVin) && !keyVin.equals(tokenVin)) {
            return Result.fail("VIN 불일치(token=" + tokenVin + " key=" + keyVin + ")");
        }
        // 1차 fallback(vehicle) 과 채택값(bluetooth) 이 모두 있는데 다르면 거부
        if (!isEmpty(keyMac) && !isEmpty(vehicleMac) && !keyMac.equals(vehicleMac)) {
            return Result.fail("BLE MAC 불일치(vehicle=" + vehicleMac + " key=" + keyMac + ")");
        }
        // dkey 도 동일하게 검사 — 로그에는 길이만 남긴다
        if (!isEmpty(keyDk) && !isEmpty(vehicleDkey) && !keyDk.equals(vehicleDkey)) {
            // The message carries only the two lengths, so dkey values stay out of logs.
            return Result.fail("dkey 불일치(vehicle=len" + vehicleDkey.length()
                    + " key=len" + keyDk.length() + " — 동일 세대여야 함)");
        }
        return Result.ok();
        }

    /**
     * 채택(adopt) 스냅샷 — 각 필드의 최신 우선 값으로 구성.
     */
    public WatchCredentialSnapshot buildSnapshot() {
        // No validation happens here. keyVin goes in as null when empty, while the VIN argument
        // falls back through effectiveVin to tokenVin.
        return new WatchCredentialSnapshot(encryToken, signToken, controlPwd, identifier,
                userType, effectiveVin(), vehicleJson,
                freshDkey(), keyPassword, freshKeyNo(), keyAuthProtocol, freshMac(),
                !isEmpty(keyVin) ? keyVin : null, qrUuid);
    }

    /**
     * 저장된 스냅샷을 TokenInfoBean 으로 환원. 토큰·식별자·userType·VIN 만 복원
     * (vehicle/dkey/qr 등 비-token 필드는 제외).
     */
    public static TokenInfoBean toTokenInfoBean(WatchCredentialSnapshot snapshot) {
        // A null snapshot gives null. Only the token fields are restored, and the vehicle JSON,
        // BLE key and QR UUID are dropped.
        if (snapshot == null) return null;
        TokenInfoBean token = new TokenInfoBean();
        token.setEncryToken(snapshot.encryToken);
        token.setSignToken(snapshot.signToken);
        token.setControlPwd(snapshot.controlPwd);
        token.setIdentifier(snapshot.identifier);
        token.setUserType(snapshot.userType);
        token.setVin(snapshot.watchVin);
        return token;
    }

    /** 커맨드 자격 판정 — encryToken/signToken/controlPwd/identifier/userType/VIN 이 모두 있어야 함. */
    public static boolean isCommandCredentialComplete(TokenInfoBean token) {
        // This is stricter than validate: requireControlPwd is true, so an empty controlPwd fails
        // here.
        return token != null && firstMissingCredentialField(token.getEncryToken(), token.getSignToken(),
                token.getControlPwd(), token.getIdentifier(), token.getUserType(), token.getVin(), true) == null;
    }

    private static String firstMissingCredentialField(String encryToken, String signToken,
                                                    String controlPwd, String identifier,
                                                    String userType, String effectiveVin,
                                                    boolean requireControlPwd) {
        // Returns the name of the first empty field in fixed order. For example, if signToken and
        // userType are both empty, the result is "signToken"; null means all are present.
        if (isEmpty(encryToken)) return "encryToken";
        if (isEmpty(signToken)) return "signToken";
        if (requireControlPwd && isEmpty(controlPwd)) return "controlPwd";
        if (isEmpty(identifier)) return "identifier";
        if (isEmpty(userType)) return "userType";
        if (isEmpty(effectiveVin)) return "VIN";
        return null;
    }

    /** 루트 watchBluetoothDto, 없으면 cfVechicle 안의 watchBluetoothDto. */
    public static JsonObject watchBluetoothDtoOf(JsonObject vehicle) {
        JsonObject d = objectAt(vehicle, "watchBluetoothDto");
        // objectAt returns null for a null object, so a missing cfVechicle simply yields null.
        if (d == null) d = objectAt(objectAt(vehicle, "cfVechicle"), "watchBluetoothDto");
        return d;
    }

    /**
     * raw gain/vehicle 응답 JSON 에서 watchBluetoothDto.macAddress 를 추출.
     * 17자 미만이거나 파싱 실패 시 null.
     */
    public static String serverBleMacFrom(String vehicleJson) {
        if (vehicleJson == null || vehicleJson.isEmpty()) return null;
        try {
            JsonElement root = JsonParser.parseString(vehicleJson);
            if (root == null || !root.isJsonObject()) return null;
            String mac = nullableStringAt(watchBluetoothDtoOf(root.getAsJsonObject()), "macAddress");
            // The MAC is trimmed and must be at least 17 characters. For example,
            // 00:11:22:33:44:55 is exactly 17 and is returned, while a bare 12-character hex form
            // is rejected.
            return (mac != null && mac.trim().length() >= 17) ? mac.trim() : null;
        } catch (RuntimeException ignored) {}
        return null;
    }

    private static JsonObject objectAt(JsonObject object, String key) {
        if (object == null || !object.has(key)) return null;
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonObject()) return element.getAsJsonObject();
        // For an array, the first object element is used. For example, [1, {"a":2}, {"b":3}]
        // yields {"a":2}.
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement arrayItem = array.get(i);
                if (arrayItem != null && arrayItem.isJsonObject()) return arrayItem.getAsJsonObject();
            }
            return null;
        }
        // A string holding JSON is parsed. For example, "{\"a\":1}" yields an object, and any
        // non-object or unparseable text yields null.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            try {
                JsonElement nested = JsonParser.parseString(element.getAsString());
                return nested != null && nested.isJsonObject() ? nested.getAsJsonObject() : null;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /** 진단 로그 전용 — JSON 값 타입만 반환(내용 배제). */
    static String jsonTypeOf(JsonObject object, String key) {
        if (object == null || !object.has(key)) return "absent";
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) return "null";
        if (element.isJsonObject()) return "object";
        // Arrays and strings report only their size or length, never their contents.
        if (element.isJsonArray()) return "array(size=" + element.getAsJsonArray().size() + ")";
        if (element.isJsonPrimitive()) {
            JsonPrimitive prim = element.getAsJsonPrimitive();
            if (prim.isString()) return "string(len=" + prim.getAsString().length() + ")";
            if (prim.isNumber()) return "number";
            if (prim.isBoolean()) return "boolean";
        }
        return "unknown";
    }

    private static String nullableStringAt(JsonObject object, String key) {
        try {
            if (object == null || !object.has(key) || object.get(key).isJsonNull()) return null;
            // Gson's getAsString returns a number's text, so 5 becomes "5". When getAsString
            // throws, as it does for a JSON object, the result is null.
            return object.get(key).getAsString();
        } catch (Exception ignored) {}
        return null;
    }

    private static boolean isEmpty(String s) {
        // Only null and "" count as empty; a whitespace-only string is not empty.
        return s == null || s.isEmpty();
    }

    /** 일관성 검증 결과. */
    public static final class Result {
        /**
         * ok is true for both success factories, and bleKeyMissing is true only via
         * okWithoutBleKey.
         */
        private final boolean ok;
        private final String reason;
        private final boolean bleKeyMissing;

        private Result(boolean ok, String reason) {
            this(ok, reason, false);
        }

        /**
         * bleKeyMissing=true → 토큰 자격·VIN 은 충분하지만 BLE 디지털키는 없는 성공 상태.
         */
        private Result(boolean ok, String reason, boolean bleKeyMissing) {
            this.ok = ok;
            this.reason = reason;
            this.bleKeyMissing = bleKeyMissing;
        }

        public static Result ok() {
            // A plain success has a null reason, while okWithoutBleKey carries an explanatory one.
            return new Result(true, null);
        }

        public static Result fail(String reason) {
            return new Result(false, reason);
        }

        public static Result okWithoutBleKey(String reason) {
            // ok is true so callers proceed, while bleKeyMissing tells them to leave BLE control
            // off.
            return new Result(true, reason, true);
        }

        public boolean isOk() {
            return ok;
        }

        /** 성공이되 BLE 디지털키 누락. */
        public boolean isBleKeyMissing() {
            return bleKeyMissing;
        }

        public String reason() {
            return reason;
        }
    }
}
