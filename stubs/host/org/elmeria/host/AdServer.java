package org.elmeria.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the movie-ad SDK's ad server: a local HTTP server on 127.0.0.1 that answers
 * {@code getinfo} with the settings it was given ({@code [SERVER]} replaced by its own base URL, so
 * the settings' tracking and media URLs point back at it, and {@code [APP_ID]} by the app id the
 * request names, so each app id gets its own placements), answers every other GET
 * ({@code rec-impression}, {@code rec-finished}, the settings' {@code events} URLs) with an empty
 * 200, and records each request's path and query.
 */
public class AdServer {
    private final String settingsJson;
    private final List<String> requests = new ArrayList<String>();
    private HttpServer server;

    public AdServer(String settingsJson) {
        this.settingsJson = settingsJson;
    }

    /** Starts a server that answers getinfo with the settings document settingsJson. */
    public static AdServer start(String settingsJson) throws IOException {
        AdServer adServer = new AdServer(settingsJson);
        adServer.start();
        return adServer;
    }

    /** Starts a server that answers getinfo with the settings file. */
    public static AdServer start(Path settingsFile) throws IOException {
        return start(new String(Files.readAllBytes(settingsFile), StandardCharsets.UTF_8));
    }

    /** Binds to a free port on 127.0.0.1 and starts answering. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every request so far, as path and query, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** How many requests so far have pathPart in their path and query. */
    public synchronized int count(String pathPart) {
        int count = 0;
        for (String request : requests) {
            if (request.contains(pathPart)) {
                count++;
            }
        }
        return count;
    }

    /** The app id of a getinfo path (".../getinfo/app_id/ID/locale/..."), "" when it names none. */
    private static String appId(String path) {
        String[] segments = path.split("/");
        for (int i = 0; i + 1 < segments.length; i++) {
            if ("app_id".equals(segments[i])) {
                return segments[i + 1];
            }
        }
        return "";
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        synchronized (this) {
            requests.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
        }
        byte[] body = new byte[0];
        if (path.contains("/adreward/api/getinfo/")) {
            body = settingsJson.replace("[SERVER]", baseUrl()).replace("[APP_ID]", appId(path))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
