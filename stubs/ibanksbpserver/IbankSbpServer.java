// Stands in for the iBank SBP module, which the app reaches over HTTP with its own client
// (com.melrinia.cashdesk.ibank_sbp.IbankSbpProtocol) at the SBP provider's url: a loopback server
// that registers QR payments and answers their status from its own state.
package ibanksbpserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Listens on 127.0.0.1 at a free port. Every call needs "Authorization: Bearer" with the token
 * given to {@link #start} (401 otherwise) and a known deviceId (responseCode 3 otherwise). A
 * registered QR is NOT_STARTED, IN_PROGRESS once its status has been asked, and ACCEPTED or
 * REJECTED after the payer pays or refuses ({@link #pay}, {@link #refuse}).
 */
public class IbankSbpServer {

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String token;
    private final String deviceId;
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    private int nextId = 1;

    private static class Payment {
        String account;
        BigDecimal amount;
        String status = "NOT_STARTED";
        String operId;
    }

    private IbankSbpServer(String token, String deviceId) throws IOException {
        this.token = token;
        this.deviceId = deviceId;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static IbankSbpServer start(String token, String deviceId) throws IOException {
        return new IbankSbpServer(token, deviceId);
    }

    /**
     * "http://127.0.0.1:PORT/", the SBP provider's url.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The qrcIds registered so far, in order.
     */
    public synchronized java.util.List<String> getQrcIds() {
        return new java.util.ArrayList<>(payments.keySet());
    }

    public synchronized BigDecimal getAmount(String qrcId) {
        return payments.get(qrcId).amount;
    }

    /**
     * The payer pays the QR; returns the operation id the bank gives.
     */
    public synchronized String pay(String qrcId) {
        Payment payment = payments.get(qrcId);
        payment.status = "ACCEPTED";
        payment.operId = "OP" + qrcId;
        return payment.operId;
    }

    public synchronized void refuse(String qrcId) {
        payments.get(qrcId).status = "REJECTED";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply = new JsonObject();
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply.addProperty("description", "Unauthorized");
            } else {
                JsonObject body = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                synchronized (this) {
                    answer(exchange.getRequestURI().getPath(), body, reply);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            reply.addProperty("description", String.valueOf(e));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void answer(String path, JsonObject body, JsonObject reply) {
        if (!deviceId.equals(body.get("deviceId").getAsString())) {
            reply.addProperty("responseCode", 3);
            reply.addProperty("description", "Устройство не зарегистрировано");
            return;
        }
        JsonObject data = new JsonObject();
        if (path.endsWith("/qr/payment/registration")) {
            Payment payment = new Payment();
            payment.account = body.get("account").getAsString();
            payment.amount = body.get("amount").getAsBigDecimal();
            String qrcId = "AD" + (nextId++);
            payments.put(qrcId, payment);
            data.addProperty("qrcId", qrcId);
            data.addProperty("payload", "https://qr.nspk.ru/" + qrcId + "?type=02&sum=" + payment.amount.movePointRight(2).toBigInteger() + "&cur=RUB");
        } else if (path.endsWith("/qr/payment/operation-status")) {
            Payment payment = payments.get(body.get("qrcId").getAsString());
            if (payment == null) {
                reply.addProperty("responseCode", 4);
                reply.addProperty("description", "QR не найден");
                return;
            }
            if ("NOT_STARTED".equals(payment.status)) {
                payment.status = "IN_PROGRESS";
            }
            data.addProperty("status", payment.status);
            if (payment.operId != null) data.addProperty("operId", payment.operId);
        } else {
            throw new IllegalArgumentException("unknown call " + path);
        }
        reply.addProperty("responseCode", 0);
        reply.add("data", data);
    }
}
