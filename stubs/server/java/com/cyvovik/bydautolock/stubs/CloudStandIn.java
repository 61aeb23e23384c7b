// Stand-in for the car maker's vehicle cloud (sign-in, vehicle list, status, remote commands and
// watch-key issuance), for tests and the start command only; the real cloud is not rebuilt.
// It keeps accounts and their vehicles in memory and computes every reply from the request and
// that state. Protocol (what the app's BydVehicleService speaks): POST with a JSON body; every
// reply is {"code":int,"message":"…","data":…}, code 0 = success. Calls after login carry the
// headers signToken and encryToken. A command started with /control/start runs for the vehicle's
// commandMillis and is then applied; /control/result reports res 0 running, 1 done, 2 failed.
// Codes: 1010 unknown account, 1005 wrong password, 1002 session not valid, 1033 status read while
// a command runs, 6024 command while another runs, 6002 vehicle offline, 5011 no control PIN set,
// 5005 wrong control PIN, 6004 lock with a door or the trunk open, 2001 vehicle not on the account,
// 2002 unknown request serial, 1001 unsupported command, 3001 unknown QR, 3002 QR expired.
// QR sign-in: /watch/qr/create, /watch/qr/status; approveQr stands for the official app's approval.
package com.cyvovik.bydautolock.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CloudStandIn implements AutoCloseable {

    /** An account of the cloud. controlPin null = no control password set. */
    public static final class Account {
        public final String username;
        public volatile String password;
        public volatile String controlPin;
        /** "0" = owner (gets the BLE key), anything else = shared sub-account. */
        public volatile String userType = "0";
        /** The tokens of the current account session (a new login replaces them). */
        public volatile String signToken;
        public volatile String encryToken;
        final String userId;
        final List<String> vins = new ArrayList<>();

        Account(String username, String password, String controlPin, String userId) {
            this.username = username;
            this.password = password;
            this.controlPin = controlPin;
            this.userId = userId;
        }
    }

    /** A car and its state. doors: one bit per open cabin door (0-3). */
    public static final class Vehicle {
        public final String vin;
        public volatile String model;
        public volatile String plate;
        /** Null = the cloud knows no BLE address for it. */
        public volatile String bleMac;
        public volatile boolean locked = true;
        public volatile int doors;
        public volatile boolean trunkOpen;
        public volatile boolean hoodOpen;
        public volatile boolean climateOn;
        public volatile double climateTemp = 22.0;
        public volatile Integer windLevel;
        public volatile int cycleMode = 2;
        public volatile int battery = 80;
        public volatile double range = 400;
        public volatile double insideTemp = 20;
        public volatile int powerGear = 1;
        public volatile double speed;
        public volatile int epb = 1;
        /** False: commands get 6002 and the status reports no lock, doors or climate. */
        public volatile boolean online = true;
        /** How long a command runs before it is applied. */
        public volatile long commandMillis;
        /** BLE key data; issued on the first key request of an owner, then kept. */
        public volatile String dkey;
        public volatile String blePassword;
        public volatile Long keyNo;
        public volatile int authProtocol = 1;
        /** Number of commands applied. */
        public volatile int commandsApplied;
        Command running;

        Vehicle(String vin, String model, String plate, String bleMac) {
            this.vin = vin;
            this.model = model;
            this.plate = plate;
            this.bleMac = bleMac;
        }
    }

    private static final class Command {
        final Vehicle vehicle;
        final JsonObject request;
        final long doneAt;
        int res;
        String message;

        Command(Vehicle vehicle, JsonObject request, long doneAt) {
            this.vehicle = vehicle;
            this.request = request;
            this.doneAt = doneAt;
        }
    }

    /** A session: the account it belongs to and its encryToken (from login, a QR or gain/token). */
    private static final class Session {
        final Account account;
        final String encryToken;

        Session(Account account, String encryToken) {
            this.account = account;
            this.encryToken = encryToken;
        }
    }

    /** A rejection: its code and message become the reply. */
    private static final class Reject extends Exception {
        final int code;

        Reject(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final int TRUNK_FUNCTION = 9015;

    /** A sign-in QR; approvedBy is set by approveQr. */
    private static final class Qr {
        final long createdAt;
        Account approvedBy;
        String vin;

        Qr(long createdAt) {
            this.createdAt = createdAt;
        }
    }

    /** How long a sign-in QR can be approved. */
    public volatile long qrTtlMillis = 120_000L;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Vehicle> vehicles = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Qr> qrs = new HashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<String, Integer> requestsByPath = new ConcurrentHashMap<>();
    private long nextKeyNo = 1001;

    private CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Listens on 127.0.0.1 on a port the OS picks. */
    public static CloudStandIn start() throws IOException {
        return new CloudStandIn();
    }

    /** The value for the system property bydautolock.api.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public synchronized Account addAccount(String username, String password, String controlPin) {
        Account a = new Account(username, password, controlPin, "u" + (accounts.size() + 1));
        accounts.put(username, a);
        return a;
    }

    /** A vehicle on the account; bleMac may be null. */
    public synchronized Vehicle addVehicle(String username, String vin, String model, String plate, String bleMac) {
        Vehicle v = new Vehicle(vin, model, plate, bleMac);
        vehicles.put(vin, v);
        accounts.get(username).vins.add(vin);
        return v;
    }

    public synchronized Vehicle vehicle(String vin) {
        settle(vehicles.get(vin));
        return vehicles.get(vin);
    }

    /** Requests received so far. */
    public int requestCount() {
        return requests.get();
    }

    /** Requests received so far on one path, e.g. "/control/start". */
    public int requestCount(String path) {
        return requestsByPath.getOrDefault(path, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        requestsByPath.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
        JsonObject reply = new JsonObject();
        try {
            JsonObject body;
            try (InputStream in = ex.getRequestBody()) {
                body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonElement data;
            synchronized (this) {
                data = route(ex.getRequestURI().getPath(), body,
                        ex.getRequestHeaders().getFirst("signToken"), ex.getRequestHeaders().getFirst("encryToken"));
            }
            reply.addProperty("code", 0);
            reply.addProperty("message", "ok");
            reply.add("data", data);
        } catch (Reject r) {
            reply.addProperty("code", r.code);
            reply.addProperty("message", r.getMessage());
        } catch (RuntimeException e) {
            reply.addProperty("code", 400);
            reply.addProperty("message", "bad request: " + e);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonElement route(String path, JsonObject body, String sign, String encry) throws Reject {
        if (path.equals("/account/login")) return login(body);
        if (path.startsWith("/watch/qr/")) return qr(path, body);
        Account account = session(sign, encry);
        switch (path) {
            case "/vehicle/list": {
                JsonArray vins = new JsonArray();
                for (String vin : account.vins) vins.add(vin);
                return vins;
            }
            case "/vehicle/status": return status(vehicleOf(account, body));
            case "/control/start": return startCommand(account, vehicleOf(account, body), body);
            case "/control/result": return result(body);
            case "/watch/gain/token": return gainToken(account, vehicleOf(account, body));
            case "/watch/gain/vehicle": return gainVehicle(account, vehicleOf(account, body));
            case "/watch/gain/bluetooth": return gainBluetooth(account, vehicleOf(account, body));
            default: throw new Reject(404, "no such call: " + path);
        }
    }

    private JsonElement login(JsonObject body) throws Reject {
        Account a = accounts.get(str(body, "username"));
        if (a == null) throw new Reject(1010, "등록되지 않은 계정입니다");
        if (!a.password.equals(str(body, "password"))) throw new Reject(1005, "아이디 또는 비밀번호가 일치하지 않습니다");
        // One account session at a time: the previous one stops working.
        if (a.signToken != null) sessions.remove(a.signToken);
        a.signToken = token();
        a.encryToken = token();
        sessions.put(a.signToken, new Session(a, a.encryToken));
        JsonObject data = new JsonObject();
        data.addProperty("userId", a.userId);
        data.addProperty("signToken", a.signToken);
        data.addProperty("encryToken", a.encryToken);
        return data;
    }

    /** The approval the official app gives after its user scans the QR: one call. */
    public synchronized void approveQr(String uuid, String username, String vin) {
        Qr q = qrs.get(uuid);
        q.approvedBy = accounts.get(username);
        q.vin = vin;
    }

    /** QR sign-in: create, then status until approved (a new session) or expired (3002). */
    private JsonElement qr(String path, JsonObject body) throws Reject {
        JsonObject d = new JsonObject();
        if (path.equals("/watch/qr/create")) {
            String uuid = hex(16);
            qrs.put(uuid, new Qr(System.currentTimeMillis()));
            d.addProperty("uuid", uuid);
            return d;
        }
        String uuid = str(body, "uuid");
        Qr q = qrs.get(uuid);
        if (q == null) throw new Reject(3001, "unknown QR");
        if (q.approvedBy == null && System.currentTimeMillis() - q.createdAt > qrTtlMillis) {
            throw new Reject(3002, "QR code expired");
        }
        if (q.approvedBy == null) {
            d.addProperty("status", "WAITING");
            return d;
        }
        // A QR signs in once.
        qrs.remove(uuid);
        Session s = new Session(q.approvedBy, token());
        String sign = token();
        sessions.put(sign, s);
        d.addProperty("status", "APPROVED");
        d.addProperty("vin", q.vin);
        d.addProperty("signToken", sign);
        d.addProperty("encryToken", s.encryToken);
        return d;
    }

    private Account session(String sign, String encry) throws Reject {
        Session s = sign == null ? null : sessions.get(sign);
        if (s == null || !s.encryToken.equals(encry)) throw new Reject(1002, "세션이 만료되었습니다. 다시 로그인하세요");
        return s.account;
    }

    private Vehicle vehicleOf(Account account, JsonObject body) throws Reject {
        String vin = str(body, "vin");
        if (!account.vins.contains(vin)) throw new Reject(2001, "계정에 없는 차량입니다");
        Vehicle v = vehicles.get(vin);
        settle(v);
        return v;
    }

    private JsonElement status(Vehicle v) throws Reject {
        if (v.running != null) throw new Reject(1033, "네트워크가 사용 중입니다. 잠시 후 다시 시도하세요");
        JsonObject d = new JsonObject();
        d.addProperty("vin", v.vin);
        d.addProperty("battery", v.battery);
        d.addProperty("range", v.range);
        if (v.online) {
            d.addProperty("lockState", v.locked ? 1 : 0);
            d.addProperty("doors", v.doors);
            d.addProperty("trunk", v.trunkOpen ? 1 : 0);
            d.addProperty("hood", v.hoodOpen ? 1 : 0);
            d.addProperty("climateOn", v.climateOn);
            d.addProperty("climateTemp", v.climateTemp);
            d.addProperty("insideTemp", v.insideTemp);
            d.addProperty("powerGear", v.powerGear);
            d.addProperty("speed", v.speed);
            d.addProperty("epb", v.epb);
        }
        return d;
    }

    private JsonElement startCommand(Account account, Vehicle v, JsonObject body) throws Reject {
        String command = str(body, "command");
        if (!v.online) throw new Reject(6002, "차량 네트워크 상태가 좋지 않습니다");
        if (v.running != null) throw new Reject(6024, "이전 명령을 처리 중입니다");
        if (account.controlPin == null) throw new Reject(5011, "제어 비밀번호가 설정되지 않았습니다");
        if (!account.controlPin.equals(str(body, "controlPwd"))) throw new Reject(5005, "제어 비밀번호가 일치하지 않습니다");
        boolean known = command != null && (command.equals("LOCK") || command.equals("UNLOCK")
                || command.startsWith("CLIMATE_")
                || (command.equals("FUNCTION") && body.has("functionValue")
                && body.get("functionValue").getAsInt() == TRUNK_FUNCTION));
        if (!known) throw new Reject(1001, "지원하지 않는 명령입니다");
        if (command.equals("LOCK") && (v.doors != 0 || v.trunkOpen)) throw new Reject(6004, "문이 열려 있습니다");
        String serial = token();
        Command c = new Command(v, body, System.currentTimeMillis() + v.commandMillis);
        commands.put(serial, c);
        v.running = c;
        settle(v);
        JsonObject data = new JsonObject();
        data.addProperty("requestSerial", serial);
        return data;
    }

    private JsonElement result(JsonObject body) throws Reject {
        Command c = commands.get(str(body, "requestSerial"));
        if (c == null) throw new Reject(2002, "요청을 찾을 수 없습니다");
        settle(c.vehicle);
        JsonObject data = new JsonObject();
        data.addProperty("res", c.res);
        if (c.message != null) data.addProperty("message", c.message);
        return data;
    }

    /** Applies the vehicle's running command once its time is up. */
    private void settle(Vehicle v) {
        Command c = v == null ? null : v.running;
        if (c == null || System.currentTimeMillis() < c.doneAt) return;
        v.running = null;
        JsonObject b = c.request;
        c.res = 1;
        switch (str(b, "command")) {
            case "LOCK": v.locked = true; break;
            case "UNLOCK": v.locked = false; break;
            case "FUNCTION": v.trunkOpen = !v.trunkOpen; break;
            case "CLIMATE_OFF":
                if (!v.climateOn) fail(c, "공조가 이미 꺼져 있습니다");
                v.climateOn = false;
                break;
            case "CLIMATE_ADJUST":
                if (!v.climateOn) {
                    fail(c, "공조가 꺼져 있습니다");
                    break;
                }
                // falls through: the new settings as for a start
            default: // CLIMATE_ON
                v.climateOn = true;
                v.climateTemp = b.get("temperature").getAsDouble();
                v.cycleMode = b.get("cycleMode").getAsInt();
                v.windLevel = b.has("windLevel") ? b.get("windLevel").getAsInt() : null;
        }
        if (c.res == 1) v.commandsApplied++;
    }

    private static void fail(Command c, String message) {
        c.res = 2;
        c.message = message;
    }

    private JsonElement gainToken(Account account, Vehicle v) {
        String sign = token();
        String encry = token();
        sessions.put(sign, new Session(account, encry));
        JsonObject d = new JsonObject();
        d.addProperty("encryToken", encry);
        d.addProperty("signToken", sign);
        d.addProperty("controlPwd", account.controlPin);
        d.addProperty("identifier", account.userId);
        d.addProperty("userType", account.userType);
        d.addProperty("vin", v.vin);
        return d;
    }

    private JsonElement gainVehicle(Account account, Vehicle v) {
        JsonObject d = new JsonObject();
        d.addProperty("vin", v.vin);
        d.addProperty("modelNameOut", v.model);
        d.addProperty("autoPlate", v.plate);
        if (v.bleMac != null) {
            JsonObject dto = new JsonObject();
            dto.addProperty("macAddress", v.bleMac);
            if (issueKey(account, v)) {
                JsonObject info = new JsonObject();
                info.addProperty("dkey", v.dkey);
                info.addProperty("keyNumber", v.keyNo);
                dto.add("watchBluetoothInfo", info);
            }
            d.add("watchBluetoothDto", dto);
        }
        return d;
    }

    private JsonElement gainBluetooth(Account account, Vehicle v) {
        JsonObject d = new JsonObject();
        d.addProperty("vin", v.vin);
        d.addProperty("bluetoothMacAddress", v.bleMac);
        if (v.bleMac != null && issueKey(account, v)) {
            d.addProperty("dk", v.dkey);
            d.addProperty("blueToothPassword", v.blePassword);
            d.addProperty("empowerBluetoothKeyNo", v.keyNo);
            d.addProperty("authBluetoothProtocol", v.authProtocol);
        }
        return d;
    }

    /** Owners get the vehicle's key, issued the first time it is asked for. */
    private boolean issueKey(Account account, Vehicle v) {
        if (!"0".equals(account.userType)) return false;
        if (v.dkey == null) {
            v.dkey = hex(16);
            v.blePassword = hex(6);
            v.keyNo = nextKeyNo++;
        }
        return true;
    }

    private String token() {
        return hex(16);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
