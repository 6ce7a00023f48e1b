// Stands in for the app's backend server (the "transport-api" and "plugins-api" host): a small
// loopback HTTP server that keeps its own state and answers every call the app makes from it.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1 at a free port. Point the app's server_url setting at {@link #getUrl()};
 * the app then reaches base + "/transport-api/..." and base + "/plugins-api/...". Requests are
 * answered one at a time from {@link BackendState}, seeded from a JSON file.
 */
public final class BackendServer {

    private final HttpServer http;
    private final BackendState state;

    private BackendServer(HttpServer http, BackendState state) {
        this.http = http;
        this.state = state;
    }

    /**
     * Loads the seed (see backend-seed.json) and starts listening.
     */
    public static BackendServer start(Reader seed) throws IOException {
        BackendState state = BackendState.load(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BackendServer server = new BackendServer(http, state);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /**
     * "http://127.0.0.1:PORT", the value for the app's server_url setting.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Receipts received by POST protected/receipts, each as the body the app sent plus the
     * "serverId" it was given.
     */
    public List<JsonObject> getReceipts() {
        synchronized (state) {
            return state.receiptBodies();
        }
    }

    /**
     * Sessions opened by POST protected/sessions (userId, organizationId, tradeObjectId,
     * nomenclatureId, startTime, endTime, pictureId...).
     */
    public List<JsonObject> getSessions() {
        synchronized (state) {
            return BackendState.copies(state.sessions);
        }
    }

    /**
     * Bodies of POST protected/receipts/resend that were accepted.
     */
    public List<JsonObject> getResends() {
        synchronized (state) {
            return BackendState.copies(state.resends);
        }
    }

    /**
     * Card terminals saved by POST protected/card_terminals.
     */
    public List<JsonObject> getCardTerminals() {
        synchronized (state) {
            return BackendState.copies(state.cardTerminals);
        }
    }

    /**
     * Positions reported by POST protected/location.
     */
    public List<JsonObject> getLocations() {
        synchronized (state) {
            return BackendState.copies(state.locations);
        }
    }

    /**
     * The last confirmation code "texted" to login by sign-up or password restore, or null.
     */
    public String getSmsCode(String login) {
        synchronized (state) {
            return state.smsCodes.get(login);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        BackendState.Reply reply;
        try {
            BackendState.Call call = readCall(exchange);
            synchronized (state) {
                reply = state.answer(call);
            }
        } catch (Exception e) {
            reply = BackendState.Reply.message(500, "Внутренняя ошибка сервера: " + e);
        }
        try {
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", reply.contentType);
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static BackendState.Call readCall(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return new BackendState.Call(
                exchange.getRequestMethod(),
                exchange.getRequestURI().getPath(),
                query,
                exchange.getRequestHeaders().getFirst("Authorization"),
                exchange.getRequestHeaders().getFirst("Device-Token"),
                exchange.getRequestHeaders().getFirst("Content-Type"),
                body.toByteArray());
    }
}
