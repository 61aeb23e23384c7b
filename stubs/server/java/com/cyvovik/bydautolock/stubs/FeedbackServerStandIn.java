package com.cyvovik.bydautolock.stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the feedback upload server, on 127.0.0.1 at a port the OS picks.
 * POST /feedback (header X-App-Key) takes the meta JSON and answers 201 {id, uploadKey};
 * PUT /feedback/{id}/log (header X-Upload-Key) takes the gzip and keeps it.
 * Refusals: wrong app key 401 bad_key, unknown id 404, wrong upload key 401 bad_upload_key,
 * body over the size limit 413, a second log for the same id 409.
 */
public final class FeedbackServerStandIn {

    /** One report as received. */
    public static final class Report {
        public final String message;
        final String uploadKey;
        public volatile byte[] log;

        Report(String message, String uploadKey) {
            this.message = message;
            this.uploadKey = uploadKey;
        }
    }

    private final HttpServer server;
    private final String appKey;
    private final long maxLogBytes;
    private final AtomicLong nextId = new AtomicLong(1);
    public final Map<Long, Report> reports = new ConcurrentHashMap<>();

    public FeedbackServerStandIn(String appKey, long maxLogBytes) throws IOException {
        this.appKey = appKey;
        this.maxLogBytes = maxLogBytes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feedback", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String[] parts = ex.getRequestURI().getPath().split("/");
        if ("POST".equals(ex.getRequestMethod()) && parts.length == 2) {
            if (!appKey.equals(ex.getRequestHeaders().getFirst("X-App-Key"))) {
                reply(ex, 401, "{\"error\":\"bad_key\"}");
                return;
            }
            String message = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("message").getAsString();
            long id = nextId.getAndIncrement();
            String uploadKey = UUID.randomUUID().toString();
            reports.put(id, new Report(message, uploadKey));
            reply(ex, 201, "{\"id\":" + id + ",\"uploadKey\":\"" + uploadKey + "\"}");
        } else if ("PUT".equals(ex.getRequestMethod()) && parts.length == 4 && "log".equals(parts[3])) {
            Report r = reports.get(Long.parseLong(parts[2]));
            if (r == null) {
                reply(ex, 404, "{\"error\":\"not_found\"}");
            } else if (!r.uploadKey.equals(ex.getRequestHeaders().getFirst("X-Upload-Key"))) {
                reply(ex, 401, "{\"error\":\"bad_upload_key\"}");
            } else if (body.length > maxLogBytes) {
                reply(ex, 413, "{\"error\":\"too_large\"}");
            } else if (r.log != null) {
                reply(ex, 409, "{\"error\":\"already_uploaded\"}");
            } else {
                r.log = body;
                reply(ex, 201, "{\"id\":" + parts[2] + "}");
            }
        } else {
            reply(ex, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
