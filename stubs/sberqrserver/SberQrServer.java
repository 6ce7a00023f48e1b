// Stands in for the Sberbank QR API (tokens/v3/oauth, qr/order/v3/*), which the app reaches over
// HTTP with its own client (com.melrinia.cashdesk.sberbank_sbp.HttpSource) at the backend plugin
// parameter new_pay_url: a loopback server that issues scoped tokens, keeps orders and answers
// their state from its own records.
package sberqrserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Listens on 127.0.0.1 at a free port for one client (id and secret given to {@link #start}).
 * tokens/v3/oauth takes HTTP Basic client credentials and grants a bearer token for the asked
 * scope; each qr/order/v3 call needs a token of its own scope (order.create, order.status,
 * order.revoke, order.cancel), else 401. An order is CREATED until the payer pays
 * ({@link #pay}: PAID with a PAY operation, response_code 00) or the bank declines it
 * ({@link #decline}: PAID with response_code 05); revocation makes a CREATED order REVOKED.
 */
public class SberQrServer {

    private static final String SCOPE_PREFIX = "https://api.melrano.ru/qr/order.";

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String basic;
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private int nextOperation = 1;

    private SberQrServer(String clientId, String clientSecret) throws IOException {
        basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static SberQrServer start(String clientId, String clientSecret) throws IOException {
        return new SberQrServer(clientId, clientSecret);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String> getOrderIds() {
        return new ArrayList<>(orders.keySet());
    }

    /**
     * The creation request the app sent for the order (member_id, order_sum, order_params_type...).
     */
    public synchronized JsonObject getOrder(String orderId) {
        return orders.get(orderId).getAsJsonObject("request").deepCopy();
    }

    public synchronized String getState(String orderId) {
        return orders.get(orderId).get("order_state").getAsString();
    }

    /**
     * The payer pays the order; returns "orderId|operationId|authCode".
     */
    public synchronized String pay(String orderId) {
        return operate(orderId, "00", "Успешно");
    }

    public synchronized void decline(String orderId) {
        operate(orderId, "05", "Отказ банка-эмитента");
    }

    private String operate(String orderId, String code, String description) {
        JsonObject order = orders.get(orderId);
        JsonObject operation = new JsonObject();
        String operationId = "OP" + (nextOperation++);
        operation.addProperty("operation_type", "PAY");
        operation.addProperty("operation_id", operationId);
        operation.addProperty("auth_code", "A" + operationId);
        operation.addProperty("rrn", "R" + operationId);
        operation.addProperty("response_code", code);
        operation.addProperty("response_desc", description);
        operation.addProperty("operation_sum", order.getAsJsonObject("request").get("order_sum").getAsString());
        operation.addProperty("operation_currency", "643");
        order.getAsJsonArray("operations").add(operation);
        order.addProperty("order_state", "PAID");
        return orderId + "|" + operationId + "|A" + operationId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        synchronized (this) {
            if (path.endsWith("/tokens/v3/oauth")) {
                Map<String, String> form = form(body);
                String scope = form.get("scope");
                if (!basic.equals(authorization) || !"client_credentials".equals(form.get("grant_type"))
                        || scope == null || !scope.startsWith(SCOPE_PREFIX)) {
                    status = 401;
                    reply = new JsonObject();
                    reply.addProperty("error", "invalid_client");
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, scope);
                    reply = new JsonObject();
                    reply.addProperty("access_token", token);
                    reply.addProperty("token_type", "Bearer");
                    reply.addProperty("scope", scope);
                    reply.addProperty("expires_in", 60000);
                }
            } else {
                JsonObject request = gson.fromJson(body, JsonObject.class);
                String call = path.substring(path.lastIndexOf('/') + 1);
                String needed = SCOPE_PREFIX + Map.of("creation", "create", "status", "status",
                        "revocation", "revoke", "cancel", "cancel").getOrDefault(call, "?");
                String granted = authorization != null && authorization.startsWith("Bearer ")
                        ? tokens.get(authorization.substring(7)) : null;
                if (!needed.equals(granted)) {
                    status = 401;
                    reply = new JsonObject();
                    reply.addProperty("error", "invalid_token");
                } else {
                    reply = answer(call, request);
                }
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String call, JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.add("rq_uid", request.get("rq_uid"));
        reply.add("rq_tm", request.get("rq_tm"));
        JsonObject order = request.has("order_id") ? orders.get(request.get("order_id").getAsString()) : null;
        if ("creation".equals(call)) {
            String orderId = UUID.randomUUID().toString().replace("-", "");
            order = new JsonObject();
            order.add("request", request);
            order.addProperty("order_state", "CREATED");
            order.add("operations", new JsonArray());
            orders.put(orderId, order);
            reply.addProperty("order_id", orderId);
            reply.add("order_number", request.get("order_number"));
            reply.addProperty("order_state", "CREATED");
            reply.addProperty("order_form_url", getUrl() + "qr/" + orderId);
        } else if (order == null) {
            reply.addProperty("error_code", "000002");
            reply.addProperty("error_description", "Заказ не найден");
            return reply;
        } else if ("status".equals(call)) {
            reply.add("order_id", request.get("order_id"));
            reply.addProperty("order_state", order.get("order_state").getAsString());
            reply.add("order_operation_params", order.getAsJsonArray("operations").deepCopy());
        } else if ("revocation".equals(call)) {
            if (!"CREATED".equals(order.get("order_state").getAsString())) {
                reply.addProperty("error_code", "000003");
                reply.addProperty("error_description", "Заказ нельзя отозвать");
                return reply;
            }
            order.addProperty("order_state", "REVOKED");
            reply.add("order_id", request.get("order_id"));
            reply.addProperty("order_state", "REVOKED");
        } else {
            order.addProperty("order_state", "REFUNDED");
            reply.add("order_id", request.get("order_id"));
            reply.addProperty("order_status", "REFUNDED");
        }
        reply.addProperty("error_code", "000000");
        return reply;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
