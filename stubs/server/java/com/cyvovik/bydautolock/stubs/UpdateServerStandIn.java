// Stand-in for the app's update and news server, for tests and the start command only.
// It reads the file it is given (UTF-8 properties: versionCode, versionName, news) on every
// request and answers GET with {"versionCode":int,"versionName":"…","news":"…"}.
package com.cyvovik.bydautolock.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class UpdateServerStandIn implements AutoCloseable {
    private final HttpServer server;

    /** Listens on 127.0.0.1 on a port the OS picks. */
    public UpdateServerStandIn(Path file) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update", ex -> {
            int status;
            byte[] body;
            try {
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    p.load(r);
                }
                JsonObject json = new JsonObject();
                json.addProperty("versionCode", Integer.parseInt(p.getProperty("versionCode").trim()));
                json.addProperty("versionName", p.getProperty("versionName"));
                json.addProperty("news", p.getProperty("news", ""));
                status = 200;
                body = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL to put in the system property bydautolock.update.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
