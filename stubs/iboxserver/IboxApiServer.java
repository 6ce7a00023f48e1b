// Stands in for the iBox payment API (its dispatcher and the API host it names), which the app
// reaches over HTTP with the iBox SDK's own client (com.galvevik.sdk.ApiRequests): a loopback
// server that keeps merchant accounts and the transactions registered from a TTK terminal's
// purchases, and answers from them. The app reaches it through the ibox_dispatch_url setting
// (StringPref.IBOX_DISPATCH_URL).
package iboxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ttkserver.TtkTerminalServer;

/**
 * Listens on 127.0.0.1 at a free port. "dispatch/" answers Dispatch.GetServer with this server's
 * "api/" address for an account it keeps (by the MD5 of the upper-cased login), else error 1.
 * "api/" takes the multipart fields Login, Signature (upper hex SHA-256 of Request plus the
 * account's secret key) and Request; a wrong login or signature gives error 3. Payment.ReSubmit
 * by RRN registers the purchase the terminal approved under that RRN, with the card presented to
 * the terminal (error 11 if it approved none, the same transaction again if already registered).
 * Payment.Submit with a card read by the app's own reader (ReaderData: the track's 20-digit KSN,
 * the track 2 in hex, ";", track 1) is approved while its Amount does not exceed the card balance,
 * else declined with error 5; the same rule holds for cards charged by the SoftPOS app
 * ({@link #chargeCard}). Report.History by ID lists the transaction with that id.
 */
public class IboxApiServer {

    private final HttpServer http;
    private final TtkTerminalServer terminal;
    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> transactions = new LinkedHashMap<>();
    private BigDecimal cardBalance = new BigDecimal(Long.MAX_VALUE);
    private int nextRrn = 800001;

    private IboxApiServer(TtkTerminalServer terminal) throws IOException {
        this.terminal = terminal;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static IboxApiServer start(TtkTerminalServer terminal) throws IOException {
        return new IboxApiServer(terminal);
    }

    public String getDispatchUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/dispatch/";
    }

    public synchronized void addAccount(String login, String secretKey) {
        accounts.put(login, secretKey);
    }

    public synchronized void setCardBalance(BigDecimal balance) {
        cardBalance = balance;
    }

    /** The registered transactions, by RRN. */
    public synchronized Map<String, JSONObject> getTransactions() {
        return new LinkedHashMap<>(transactions);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            Map<String, String> fields = multipart(exchange);
            JSONObject method = new JSONObject(fields.get("Request")).getJSONArray("Method").getJSONObject(0);
            JSONObject result = exchange.getRequestURI().getPath().startsWith("/dispatch/")
                    ? dispatch(method.getJSONObject("Args"))
                    : call(fields, method);
            JSONObject answer = new JSONObject().put("Name", method.getString("Name")).put("Result", result);
            reply = new JSONObject().put("Method", new JSONArray().put(answer)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            reply = ("false : " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized JSONObject dispatch(JSONObject args) throws Exception {
        for (String login : accounts.keySet()) {
            if (hex("MD5", login.toUpperCase(Locale.ENGLISH)).equals(args.getString("EmailHash"))) {
                String api = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
                return ok().put("Hosts", new JSONArray().put(new JSONObject().put("URL", api)));
            }
        }
        return error(1, "Учётная запись не найдена");
    }

    private synchronized JSONObject call(Map<String, String> fields, JSONObject method) throws Exception {
        String secret = accounts.get(fields.get("Login"));
        if (secret == null || !hex("SHA-256", fields.get("Request") + secret).equals(fields.get("Signature"))) {
            return error(3, "Неверная подпись запроса");
        }
        JSONObject args = method.getJSONObject("Args");
        if ("Payment.ReSubmit".equals(method.getString("Name")) && args.has("RRN")) {
            String rrn = args.getString("RRN");
            if (!transactions.containsKey(rrn)) {
                TtkTerminalServer.Purchase purchase = terminal.getBatch().get(rrn);
                if (purchase == null) {
                    return error(11, "Транзакция не найдена");
                }
                transactions.put(rrn, transaction(rrn, BigDecimal.valueOf(purchase.amount, 2), purchase.pan));
            }
            return ok().put("Transaction", transactions.get(rrn));
        }
        if ("Payment.Submit".equals(method.getString("Name")) && args.has("ReaderData")) {
            String data = args.getString("ReaderData");
            String track2 = new String(hexBytes(data.substring(20, data.indexOf(';'))), StandardCharsets.US_ASCII);
            String pan = track2.substring(0, track2.indexOf('='));
            JSONObject transaction = chargeCard(fields.get("Login"), new BigDecimal(args.getString("Amount")), pan);
            return transaction == null ? error(5, "Отказ эмитента: недостаточно средств") : ok().put("Transaction", transaction);
        }
        if ("Report.History".equals(method.getString("Name")) && args.has("ID")) {
            JSONArray found = new JSONArray();
            for (JSONObject transaction : transactions.values()) {
                if (transaction.getString("ID").equals(args.getString("ID"))) found.put(transaction);
            }
            return ok().put("Transactions", found);
        }
        return error(2, "Метод не поддерживается");
    }

    /**
     * A card payment of the account made outside the API (by the SoftPOS app): the registered
     * transaction, or null when declined.
     */
    public synchronized JSONObject chargeCard(String login, BigDecimal amount, String pan) throws Exception {
        if (!accounts.containsKey(login) || amount.compareTo(cardBalance) > 0) {
            return null;
        }
        String rrn = String.valueOf(nextRrn++);
        transactions.put(rrn, transaction(rrn, amount, pan));
        return transactions.get(rrn);
    }

    /** The card's IIN is named by the PAN's first digit: 4 VISA, 5 MASTERCARD, else MIR. */
    private JSONObject transaction(String rrn, BigDecimal amount, String pan) throws Exception {
        return new JSONObject()
                .put("ID", UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH))
                .put("RRN", rrn)
                .put("Amount", amount)
                .put("CurrencyID", "RUB")
                .put("Date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date()))
                .put("Operation", "Оплата")
                .put("AcquirerApprovalCode", String.format(Locale.ENGLISH, "%06d", transactions.size() + 1))
                .put("Card", new JSONObject().put("IIN", pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : "MIR")
                        .put("PANMasked", pan.substring(0, 4) + "*" + pan.substring(pan.length() - 4)))
                .put("Result", new JSONObject().put("Code", 0));
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("Error", new JSONObject().put("Code", 0));
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("Error", new JSONObject().put("Code", code).put("Message", message));
    }

    private static String hex(String algorithm, String text) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }

    /** The text parts of a multipart/form-data body, by name. */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> parts = new ArrayList<>(List.of(body.split(java.util.regex.Pattern.quote(boundary))));
        for (String part : parts) {
            int name = part.indexOf("name=\"");
            int start = part.indexOf("\r\n\r\n");
            if (name < 0 || start < 0) continue;
            String value = part.substring(start + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
        }
        return fields;
    }
}
