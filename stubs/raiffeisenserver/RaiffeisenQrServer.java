// Stands in for the Raiffeisen SBP QR API (e-commerce.raiffeisen.ru), which the app reaches over
// HTTP with its own client (com.melrinia.cashdesk.raiffeisen.RaiffeisenProtocol) at
// RaiffeisenActivity's productionUrl/testUrl: a loopback server that registers QRs for its
// merchants and answers their payment state from its own records.
package raiffeisenserver;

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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1 at a free port, for one merchant (sbpMerchantId and secret key given to
 * {@link #start}). POST api/sbp/v1/qr/register answers code SUCCESS with qrId and payload, or
 * ERROR.MERCHANT_NOT_FOUND for another merchant. GET api/sbp/v1/qr/{qrId}/payment-info needs the
 * secret key as bearer token (401 otherwise); its paymentStatus is NO_INFO until the payer scans
 * ({@link #scan}: IN_PROGRESS), then SUCCESS or DECLINED ({@link #pay}, {@link #decline}).
 */
public class RaiffeisenQrServer {

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String merchantId;
    private final String secretKey;
    private final Map<String, Qr> qrs = new LinkedHashMap<>();
    private int nextId = 1;

    private static class Qr {
        String order;
        BigDecimal amount;
        String status = "NO_INFO";
    }

    private RaiffeisenQrServer(String merchantId, String secretKey) throws IOException {
        this.merchantId = merchantId;
        this.secretKey = secretKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static RaiffeisenQrServer start(String merchantId, String secretKey) throws IOException {
        return new RaiffeisenQrServer(merchantId, secretKey);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String> getQrIds() {
        return new ArrayList<>(qrs.keySet());
    }

    public synchronized BigDecimal getAmount(String qrId) {
        return qrs.get(qrId).amount;
    }

    /**
     * The order id the app sent with the QR, which a paid QR reports back.
     */
    public synchronized String getOrder(String qrId) {
        return qrs.get(qrId).order;
    }

    public synchronized void scan(String qrId) {
        qrs.get(qrId).status = "IN_PROGRESS";
    }

    public synchronized void pay(String qrId) {
        qrs.get(qrId).status = "SUCCESS";
    }

    public synchronized void decline(String qrId) {
        qrs.get(qrId).status = "DECLINED";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply = new JsonObject();
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/api/sbp/v1/qr/register")) {
                JsonObject body = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                if (!merchantId.equals(body.get("sbpMerchantId").getAsString())) {
                    reply.addProperty("code", "ERROR.MERCHANT_NOT_FOUND");
                    reply.addProperty("message", "Мерчант не найден");
                } else {
                    Qr qr = new Qr();
                    qr.order = body.get("order").getAsString();
                    qr.amount = body.get("amount").getAsBigDecimal();
                    String qrId = "AD" + (nextId++);
                    qrs.put(qrId, qr);
                    reply.addProperty("code", "SUCCESS");
                    reply.addProperty("qrId", qrId);
                    reply.addProperty("payload", "https://qr.nspk.ru/" + qrId + "?type=02&bank=100000000007&sum="
                            + qr.amount.movePointRight(2).toBigInteger() + "&cur=RUB");
                    reply.addProperty("qrUrl", getUrl() + "qr/" + qrId);
                }
            } else if ("GET".equals(exchange.getRequestMethod()) && path.matches(".*/api/sbp/v1/qr/[^/]+/payment-info")) {
                String qrId = path.replaceAll(".*/qr/([^/]+)/payment-info", "$1");
                Qr qr = qrs.get(qrId);
                if (!("Bearer " + secretKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    reply.addProperty("code", "ERROR.UNAUTHORIZED");
                } else if (qr == null) {
                    reply.addProperty("code", "ERROR.QR_NOT_FOUND");
                    reply.addProperty("message", "QR не найден");
                } else {
                    reply.addProperty("code", "SUCCESS");
                    reply.addProperty("qrId", qrId);
                    reply.addProperty("paymentStatus", qr.status);
                    reply.addProperty("order", qr.order);
                    reply.addProperty("amount", qr.amount);
                }
            } else {
                status = 404;
                reply.addProperty("code", "ERROR.NOT_FOUND");
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
