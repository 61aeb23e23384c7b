package com.cyvovik.bydautolock.bydapi;

import com.cyvovik.bydautolock.model.RemoteControlResult;
import com.cyvovik.bydautolock.model.RemoteControlStartResponse;
import com.cyvovik.bydautolock.model.TokenInfoBean;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.model.WatchBlueToothKeyStatInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the vehicle cloud: JSON over HTTP POST to the configured base URL. Every reply is
 * {"code":int,"message":String,"data":…}; code 0 is success, any other code is the server's
 * rejection and reaches onError with its message and code. After login, requests carry the
 * session in the headers signToken and encryToken. A command is started (/control/start →
 * requestSerial) and then polled (/control/result → res 0 running, 1 done, 2 failed) until it ends.
 * Each call runs on a worker thread, and its callback is called there.
 */
public class BydVehicleService {

    private static final String ACCOUNT_REJECT = "서버 오류: ";
    private static final String WATCH_REJECT = "Server error: ";
    private static final String NETWORK_ERROR = "Network error: ";

    private static final int RES_RUNNING = 0;
    private static final int RES_DONE = 1;
    private static final long POLL_INTERVAL_MS = 1000L;
    private static final long POLL_TIMEOUT_MS = 40_000L;

    private static final Gson GSON = new Gson();

    private final BydConfig config;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "byd-api");
        t.setDaemon(true);
        return t;
    });
    private volatile String signToken;
    private volatile String encryToken;

    public BydVehicleService(BydConfig config) {
        this.config = config;
    }

    public String getSignToken() { return signToken; }

    public String getEncryToken() { return encryToken; }

    /** Takes over a session stored before a process restart. */
    void restoreSession(String signToken, String encryToken) {
        this.signToken = signToken;
        this.encryToken = encryToken;
    }

    /** onSuccess(userId). The tokens are set before it runs; a failed login keeps the old ones. */
    public void login(String username, String password, BydApiCallback<String> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        body.addProperty("region", config.region);
        run(callback, ACCOUNT_REJECT, () -> {
            JsonObject data = post("/account/login", body).getAsJsonObject();
            signToken = stringAt(data, "signToken");
            encryToken = stringAt(data, "encryToken");
            return stringAt(data, "userId");
        });
    }

    /** The VINs of the signed-in account. */
    public void fetchVehicleList(BydApiCallback<List<String>> callback) {
        run(callback, ACCOUNT_REJECT, () -> {
            List<String> vins = new ArrayList<>();
            for (JsonElement vin : post("/vehicle/list", new JsonObject()).getAsJsonArray()) {
                vins.add(vin.getAsString());
            }
            return vins;
        });
    }

    public void fetchVehicleStatus(String vin, BydApiCallback<VehicleStatus> callback) {
        run(callback, ACCOUNT_REJECT, () -> toStatus(post("/vehicle/status", vinBody(vin)).getAsJsonObject()));
    }

    public void lock(String vin, String pin, BydApiCallback<Boolean> callback) {
        control(vin, "LOCK", pin, new JsonObject(), callback);
    }

    public void unlock(String vin, String pin, BydApiCallback<Boolean> callback) {
        control(vin, "UNLOCK", pin, new JsonObject(), callback);
    }

    /** windLevel null sends no fan level. */
    public void startClimate(String vin, double tempC, int minutes, int cycleMode, Integer windLevel,
                             String pin, BydApiCallback<Boolean> callback) {
        control(vin, "CLIMATE_ON", pin, climate(tempC, minutes, cycleMode, windLevel), callback);
    }

    /** A new target temperature while the climate runs. */
    public void adjustClimateTemp(String vin, double tempC, int minutes, int cycleMode, Integer windLevel,
                                  String pin, BydApiCallback<Boolean> callback) {
        control(vin, "CLIMATE_ADJUST", pin, climate(tempC, minutes, cycleMode, windLevel), callback);
    }

    /**
     * Also the control-password probe: a success, or a failure after acceptance (climate already
     * off), shows the password was taken; 5011 and 5005 show it was not.
     */
    public void stopClimate(String vin, String pin, BydApiCallback<Boolean> callback) {
        control(vin, "CLIMATE_OFF", pin, new JsonObject(), callback);
    }

    /** The tailgate button, with the functionValue TrunkCommandPolicy picks (9015). */
    public void trunk(String vin, int functionValue, String pin, BydApiCallback<Boolean> callback) {
        JsonObject params = new JsonObject();
        params.addProperty("functionValue", functionValue);
        control(vin, "FUNCTION", pin, params, callback);
    }

    // ── Watch key issuance (gain/token → gain/vehicle → gain/bluetooth) ──────

    public void gainToken(String vin, BydApiCallback<TokenInfoBean> callback) {
        run(callback, WATCH_REJECT, () -> GSON.fromJson(post("/watch/gain/token", vinBody(vin)), TokenInfoBean.class));
    }

    /** The raw vehicle JSON, as WatchCredentialStaging reads it. */
    public void gainVehicle(String vin, BydApiCallback<JsonObject> callback) {
        run(callback, WATCH_REJECT, () -> post("/watch/gain/vehicle", vinBody(vin)).getAsJsonObject());
    }

    public void gainBluetooth(String vin, BydApiCallback<WatchBlueToothKeyStatInfo> callback) {
        run(callback, WATCH_REJECT, () -> GSON.fromJson(post("/watch/gain/bluetooth", vinBody(vin)),
                WatchBlueToothKeyStatInfo.class));
    }

    // ── QR sign-in (the official app approves the QR) ─────────────────────────

    /** A new sign-in QR; onSuccess(uuid). The app shows "watchQRCode://" + uuid. */
    public void createWatchQr(BydApiCallback<String> callback) {
        run(callback, WATCH_REJECT, () -> stringAt(post("/watch/qr/create", new JsonObject()).getAsJsonObject(), "uuid"));
    }

    /**
     * {"status": WAITING | SCANNED | APPROVED, "vin": …}. On APPROVED the approving account's
     * session is taken over before onSuccess. An expired QR is a rejection.
     */
    public void watchQrStatus(String uuid, BydApiCallback<JsonObject> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        run(callback, WATCH_REJECT, () -> {
            JsonObject data = post("/watch/qr/status", body).getAsJsonObject();
            if (data.has("signToken")) {
                signToken = stringAt(data, "signToken");
                encryToken = stringAt(data, "encryToken");
            }
            return data;
        });
    }

    // ── Plumbing ─────────────────────────────────────────────────────────────

    private interface Call<T> {
        T run() throws IOException, ServerReject;
    }

    /** Thrown for a reply whose code is not 0; the message is "msg (code)". */
    static final class ServerReject extends Exception {
        ServerReject(String message, int code) {
            super(message + " (" + code + ")");
        }
    }

    private <T> void run(BydApiCallback<T> callback, String rejectPrefix, Call<T> call) {
        executor.execute(() -> {
            T result;
            try {
                result = call.run();
            } catch (ServerReject e) {
                callback.onError(rejectPrefix + e.getMessage(), e);
                return;
            } catch (IOException e) {
                callback.onError(NETWORK_ERROR + e.getMessage(), e);
                return;
            } catch (RuntimeException e) {
                // A reply that is not the JSON expected.
                callback.onError(null, e);
                return;
            }
            callback.onSuccess(result);
        });
    }

    /** Start, then poll until the command ends. Errors after the start carry the poll prefixes. */
    private void control(String vin, String command, String pin, JsonObject body,
                         BydApiCallback<Boolean> callback) {
        body.addProperty("vin", vin);
        body.addProperty("command", command);
        body.addProperty("controlPwd", pin);
        run(new BydApiCallback<String>() {
            @Override public void onSuccess(String serial) {
                poll(vin, serial, callback);
            }

            @Override public void onError(String errorMessage, Exception exception) {
                callback.onError(errorMessage, exception);
            }
        }, ACCOUNT_REJECT, () -> GSON.fromJson(post("/control/start", body), RemoteControlStartResponse.class)
                .getRequestSerial());
    }

    /** Runs on the worker thread that started the command. */
    private void poll(String vin, String serial, BydApiCallback<Boolean> callback) {
        JsonObject poll = vinBody(vin);
        poll.addProperty("requestSerial", serial);
        long deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS;
        while (true) {
            RemoteControlResult result;
            try {
                result = GSON.fromJson(post("/control/result", poll), RemoteControlResult.class);
            } catch (ServerReject e) {
                callback.onError("폴 오류: " + e.getMessage(), e);
                return;
            } catch (IOException | RuntimeException e) {
                callback.onError("폴링 중 오류: " + e.getMessage(), e);
                return;
            }
            if (result.getRes() == RES_DONE) {
                callback.onSuccess(Boolean.TRUE);
                return;
            }
            if (result.getRes() != RES_RUNNING) {
                callback.onError("제어 실패: " + result.getMessage(), null);
                return;
            }
            if (System.currentTimeMillis() >= deadline) {
                callback.onError("제어 시간 초과", null);
                return;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                callback.onError("제어 시간 초과", e);
                return;
            }
        }
    }

    private JsonElement post(String path, JsonObject body) throws IOException, ServerReject {
        HttpURLConnection c = (HttpURLConnection) new URL(config.baseUrl + path).openConnection();
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String sign = signToken;
            String encry = encryToken;
            if (sign != null) c.setRequestProperty("signToken", sign);
            if (encry != null) c.setRequestProperty("encryToken", encry);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int http = c.getResponseCode();
            if (http != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + http);
            JsonObject reply;
            try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                reply = JsonParser.parseReader(in).getAsJsonObject();
            }
            int code = reply.get("code").getAsInt();
            if (code != 0) throw new ServerReject(stringAt(reply, "message"), code);
            return reply.get("data");
        } finally {
            c.disconnect();
        }
    }

    private static JsonObject vinBody(String vin) {
        JsonObject body = new JsonObject();
        body.addProperty("vin", vin);
        return body;
    }

    private static JsonObject climate(double tempC, int minutes, int cycleMode, Integer windLevel) {
        JsonObject body = new JsonObject();
        body.addProperty("temperature", tempC);
        body.addProperty("duration", minutes);
        body.addProperty("cycleMode", cycleMode);
        if (windLevel != null) body.addProperty("windLevel", windLevel);
        return body;
    }

    /** Fields the vehicle did not report stay unknown. */
    static VehicleStatus toStatus(JsonObject d) {
        VehicleStatus s = new VehicleStatus();
        if (has(d, "lockState")) s.setLocked(d.get("lockState").getAsInt() == 1);
        VehicleStatus.DoorOpenState cabin = openState(d, "doors");
        VehicleStatus.DoorOpenState trunk = openState(d, "trunk");
        s.setCabinDoorOpen(cabin);
        s.setTrunkOpen(trunk);
        s.setHoodOpen(openState(d, "hood"));
        if (cabin == VehicleStatus.DoorOpenState.OPEN || trunk == VehicleStatus.DoorOpenState.OPEN) {
            s.setAnyDoorOpen(VehicleStatus.DoorOpenState.OPEN);
        } else if (cabin == VehicleStatus.DoorOpenState.CLOSED && trunk == VehicleStatus.DoorOpenState.CLOSED) {
            s.setAnyDoorOpen(VehicleStatus.DoorOpenState.CLOSED);
        }
        if (has(d, "battery")) s.setBatteryPercentage(d.get("battery").getAsInt());
        if (has(d, "range")) s.setDrivingRange(d.get("range").getAsDouble());
        if (has(d, "climateOn")) {
            s.setHasClimateInfo(true);
            s.setClimateOn(d.get("climateOn").getAsBoolean());
        }
        if (has(d, "insideTemp")) s.setInteriorTemperature(d.get("insideTemp").getAsDouble());
        if (has(d, "powerGear")) s.setPowerGear(d.get("powerGear").getAsInt());
        if (has(d, "epb")) s.setEpb(d.get("epb").getAsInt());
        s.setSpeedPresent(has(d, "speed"));
        if (has(d, "speed")) s.setSpeed(d.get("speed").getAsDouble());
        return s;
    }

    /** A door field is a bit mask of what is open: 0 closed, anything else open. */
    private static VehicleStatus.DoorOpenState openState(JsonObject d, String key) {
        if (!has(d, key)) return VehicleStatus.DoorOpenState.UNKNOWN;
        return d.get(key).getAsInt() != 0 ? VehicleStatus.DoorOpenState.OPEN : VehicleStatus.DoorOpenState.CLOSED;
    }

    private static boolean has(JsonObject d, String key) {
        return d.has(key) && !d.get(key).isJsonNull();
    }

    private static String stringAt(JsonObject d, String key) {
        return has(d, key) ? d.get(key).getAsString() : null;
    }
}
