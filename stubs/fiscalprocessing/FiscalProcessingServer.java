// Stands in for the fiscal processing service that FiscalProcessingKkt reaches over HTTP (its
// Retrofit interface com.melrinia.cashdesk.client.FiscalProcessingApi): a small loopback server
// that issues access tokens for a cash desk's connection token, keeps the receipts it is sent and
// registers them (fiscal drive, document number, fiscal sign, time), so status reads see them done.
package fiscalprocessing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Listens on 127.0.0.1 at a free port under the path "/processing-api/"; point the app's
 * fiscal_processing_url setting at {@link #getUrl()}. POST oauth/token takes the form fields token,
 * client_id, client_secret and grant_type and answers {"access_token": ...} for the connection
 * token given to {@link #start}. Calls under "protected/" need "Authorization: Bearer" with an
 * issued token, else 401. POST protected/receipts?externalId= keeps the receipt and answers its
 * document id (the same id again for a known externalId); GET protected/receipts/{id} answers the
 * document, registering a queued one first. Errors are {"type", "message"} bodies.
 */
public final class FiscalProcessingServer {

    private static final String BASE = "/processing-api/";
    private static final String CONNECTOR = "processing-connector-token";
    private static final String FISCAL_DRIVE = "9999078900054321";

    private final HttpServer http;
    private final String connectionToken;
    private final Gson gson = new Gson();
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<Long, Map<String, Object>> documents = new LinkedHashMap<>();
    private final Map<String, Long> idsByExternalId = new LinkedHashMap<>();
    private final List<JsonObject> receipts = new ArrayList<>();
    private long lastDocumentId = 1000;
    private long lastFiscalDocument;
    private boolean reachable = true;

    private FiscalProcessingServer(HttpServer http, String connectionToken) {
        this.http = http;
        this.connectionToken = connectionToken;
    }

    public static FiscalProcessingServer start(String connectionToken) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        FiscalProcessingServer server = new FiscalProcessingServer(http, connectionToken);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /**
     * "http://127.0.0.1:PORT/processing-api/", the value for the fiscal_processing_url setting.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * While unreachable, every connection is dropped without an answer, as when the network is
     * down.
     */
    public synchronized void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /**
     * Receipt bodies received by POST protected/receipts, in order, each with its "externalId".
     */
    public synchronized List<JsonObject> getReceipts() {
        return new ArrayList<>(receipts);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            int status;
            Object answer;
            synchronized (this) {
                if (!reachable) {
                    return;
                }
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                if (!path.startsWith(BASE)) {
                    status = 404;
                    answer = error("NOT_FOUND", "Нет такого адреса: " + path);
                } else if (path.equals(BASE + "oauth/token") && method.equals("POST")) {
                    Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
                    if (connectionToken.equals(form.get("token")) && CONNECTOR.equals(form.get("client_id"))
                            && CONNECTOR.equals(form.get("client_secret")) && "token".equals(form.get("grant_type"))) {
                        String accessToken = UUID.randomUUID().toString();
                        accessTokens.add(accessToken);
                        Map<String, Object> token = new LinkedHashMap<>();
                        token.put("access_token", accessToken);
                        token.put("token_type", "bearer");
                        status = 200;
                        answer = token;
                    } else {
                        status = 401;
                        answer = error("ACCESS_ERROR", "Неверный токен подключения");
                    }
                } else if (path.startsWith(BASE + "protected/")) {
                    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                    if (authorization == null || !authorization.startsWith("Bearer ")
                            || !accessTokens.contains(authorization.substring(7))) {
                        status = 401;
                        answer = null;
                    } else if (path.equals(BASE + "protected/receipts") && method.equals("POST")) {
                        String externalId = parseQuery(exchange.getRequestURI().getRawQuery()).get("externalId");
                        JsonObject receipt = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                        if (externalId == null || receipt == null || !receipt.has("items") || receipt.getAsJsonArray("items").size() == 0) {
                            status = 400;
                            answer = error("VALIDATION_ERROR", "Чек без позиций или без внешнего идентификатора");
                        } else {
                            status = 200;
                            answer = addReceipt(externalId, receipt);
                        }
                    } else if (path.startsWith(BASE + "protected/receipts/") && method.equals("GET")) {
                        Map<String, Object> document = documents.get(parseId(path.substring((BASE + "protected/receipts/").length())));
                        if (document == null) {
                            status = 404;
                            answer = error("NOT_FOUND", "Документ не найден");
                        } else {
                            register(document);
                            status = 200;
                            answer = document;
                        }
                    } else {
                        status = 404;
                        answer = error("NOT_FOUND", "Нет такого адреса: " + path);
                    }
                } else {
                    status = 404;
                    answer = error("NOT_FOUND", "Нет такого адреса: " + path);
                }
            }
            if (answer == null) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, out.length);
                try (OutputStream stream = exchange.getResponseBody()) {
                    stream.write(out);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * A new externalId gets a new queued document; a known one answers its document id again.
     */
    private Long addReceipt(String externalId, JsonObject receipt) {
        Long id = idsByExternalId.get(externalId);
        if (id != null) {
            return id;
        }
        id = ++lastDocumentId;
        receipt.addProperty("externalId", externalId);
        receipts.add(receipt);
        idsByExternalId.put(externalId, id);
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("id", id);
        document.put("status", "QUEUE");
        documents.put(id, document);
        return id;
    }

    /**
     * Registers a queued document: the next fiscal document number on the fiscal drive, a fiscal
     * sign, the registration time and the shift and receipt numbers.
     */
    private void register(Map<String, Object> document) {
        if (!"QUEUE".equals(document.get("status"))) {
            return;
        }
        long fiscalDocument = ++lastFiscalDocument;
        long time = System.currentTimeMillis();
        document.put("status", "DONE");
        document.put("fiscalDrive", FISCAL_DRIVE);
        document.put("fiscalDocument", fiscalDocument);
        document.put("fiscalSign", String.valueOf(Math.floorMod((FISCAL_DRIVE + "/" + fiscalDocument + "/" + time).hashCode(), 4000000000L) + 100000000L));
        document.put("fiscalTime", time);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("shiftNumber", 1);
        response.put("receiptNumber", fiscalDocument);
        document.put("response", response);
    }

    private static Long parseId(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> error(String type, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("type", type);
        error.put("message", message);
        return error;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            values.put(name, value);
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
