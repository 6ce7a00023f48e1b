// Stands in for the bank host of the BluePad-50 payment library (com.wellelia.paymentlibrary),
// which the library's tasks reach with HttpService.post at fixed addresses (203.0.113.x:48080):
// a loopback server, reached through the library's host setting (HttpService.hostOverride), that
// reads the MessagePack requests the tasks send and answers from the terminals it knows.
package bluepadhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;

import pinpad.PinpadSession;

/**
 * A request is a MessagePack array (optionally after a leading 0): message type, then at 3 and 4
 * the terminal's merchant id and terminal id (in the order each task sends them), at 5 an amount.
 * For a known terminal: the connection check (800) and the status report (1700) are answered
 * [0, ""]; opening the day (802) starts a new batch, [0, ""]; the history (1200) gives
 * [0, "", operations of the batch]; the totals (520) are answered [0, "", host total] when the
 * terminal's total matches the batch's approved operations, else [95, "Итоги не совпадают"].
 * An unknown terminal gets [58, "Терминал не зарегистрирован"], any other message type
 * [12, "Операция не поддерживается"]. Each request is kept as "type terminal".
 * For a known pinpad (its id at 8): the merchant list (1800) is answered [0, "", [[id, name]...]];
 * the terminal settings (1120 for the merchant id at 4, 1100 for the pinpad's first merchant)
 * [0, "", terminal id, merchant id, terminal tags, AID list, CAPK list, floor limits (EMV tag
 * lists as XML), "", "", "", merchant name, "", "", "", "", "", "", version]; the session key
 * (801, terminal and merchant id at 3 and 4) [0, "", "", "", "", key], a new key each time.
 * A card payment (200: amount at 5, at 6 the card data the pinpad encrypted with its data key) is
 * approved when the amount does not exceed the card's balance ({@link #setCardBalance}; no limit
 * when unset): [0, "", "", auth code, "", "", RRN, "", transaction number], and is added to the
 * batch; otherwise it is declined [51, "Недостаточно средств"] and kept in the batch as declined.
 * The initialisation server's directory /terminals/{pinpad id}/ links the pinpad's PKCS12
 * container, issued on registration and protected with the pinpad's id.
 */
public class BluePadHostServer {

    private final HttpServer http;
    private final Map<String, String> terminals = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, List<List<Object>>> batches = new LinkedHashMap<>();
    private final Map<String, List<List<Object>>> pinpads = new LinkedHashMap<>();
    private final Map<String, byte[]> containers = new LinkedHashMap<>();
    private final Map<String, byte[]> sessionKeys = new LinkedHashMap<>();
    private BigDecimal cardBalance;
    private int transactions;

    private BluePadHostServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BluePadHostServer start() throws IOException {
        return new BluePadHostServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a terminal of a merchant with the bank. */
    public synchronized void addTerminal(String merchantId, String terminalId) {
        terminals.put(terminalId, merchantId);
    }

    /**
     * Adds an operation to the terminal's batch, as the host keeps it: type (200 payment, 220
     * refund, 400 reversal, 420 completion), amount, currency, card, authorization code, RRN,
     * status ("0" approved) and date (yyMMddHHmmss, Moscow time).
     */
    public synchronized void addOperation(String terminalId, int type, String amount, String card, String authCode,
                                          String rrn, String status, String date) {
        batches.computeIfAbsent(terminalId, id -> new ArrayList<>())
                .add(List.of(type, amount, "643", card, authCode, rrn, status, date));
    }

    /** The operations of the terminal's current batch. */
    public synchronized List<List<Object>> getBatch(String terminalId) {
        return new ArrayList<>(batches.getOrDefault(terminalId, Collections.emptyList()));
    }

    /** Registers a pinpad with the merchants it may work for, and issues its container. */
    public synchronized void addPinpad(String pinpadId, String... merchantIdsAndNames) throws Exception {
        List<List<Object>> merchants = new ArrayList<>();
        for (int i = 0; i + 1 < merchantIdsAndNames.length; i += 2) {
            merchants.add(List.of(merchantIdsAndNames[i], merchantIdsAndNames[i + 1]));
        }
        pinpads.put(pinpadId, merchants);
        KeyStore container = KeyStore.getInstance("PKCS12");
        container.load(null, null);
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        container.setEntry("client", new KeyStore.SecretKeyEntry(new SecretKeySpec(key, "AES")),
                new KeyStore.PasswordProtection(pinpadId.toCharArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        container.store(out, pinpadId.toCharArray());
        containers.put(pinpadId, out.toByteArray());
    }

    /** The container issued to the pinpad. */
    public synchronized byte[] getContainer(String pinpadId) {
        return containers.get(pinpadId);
    }

    /** The balance of the cards presented; null for no limit. */
    public synchronized void setCardBalance(BigDecimal balance) {
        cardBalance = balance;
    }

    /** The session key last issued to the terminal. */
    public synchronized byte[] getSessionKey(String terminalId) {
        return sessionKeys.get(terminalId);
    }

    /** The requests received, each as "type terminal". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("GET".equals(exchange.getRequestMethod())) {
            serveDirectory(exchange);
            return;
        }
        List<Object> reply = answer(body);
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        pack(packer, reply);
        packer.close();
        byte[] out = packer.toByteArray();
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static final String TERMINAL_TAGS = "<tag id=\"9F1A\">0643</tag><tag id=\"5F2A\">0643</tag><tag id=\"9F35\">22</tag>";
    private static final String AID_LIST = "<tag id=\"E1\">\n<tag id=\"9F06\">A0000006581010</tag>\n<tag id=\"9F09\">0001</tag>\n</tag>";
    private static final String CAPK_LIST = "<tag id=\"E1\">\n<tag id=\"9F06\">A000000658</tag>\n<tag id=\"9F22\">01</tag>\n<tag id=\"DF810C\">01</tag>\n</tag>";
    private static final String FLOOR_LIMITS = "<tag id=\"E1\">\n<tag id=\"9F06\">A0000006581010</tag>\n<tag id=\"9F1B\">00000000</tag>\n</tag>";

    private static byte[] xml(String tags) {
        return ("<taglist>\n" + tags + "\n</taglist>").getBytes(StandardCharsets.UTF_8);
    }

    private synchronized void serveDirectory(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] container = path.length >= 3 && "terminals".equals(path[1]) ? containers.get(path[2]) : null;
        byte[] out = null;
        if (container != null && path.length == 3) {
            out = ("<html><body><a href=\"" + path[2] + ".p12\">" + path[2] + ".p12</a></body></html>").getBytes(StandardCharsets.UTF_8);
        } else if (container != null && path.length == 4 && (path[2] + ".p12").equals(path[3])) {
            out = container;
        }
        if (out == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static void pack(MessageBufferPacker packer, Object item) throws IOException {
        if (item instanceof Integer) {
            packer.packInt((Integer) item);
        } else if (item instanceof Double) {
            packer.packDouble((Double) item);
        } else if (item instanceof byte[]) {
            packer.packBinaryHeader(((byte[]) item).length);
            packer.writePayload((byte[]) item);
        } else if (item instanceof List) {
            packer.packArrayHeader(((List<?>) item).size());
            for (Object element : (List<?>) item) pack(packer, element);
        } else {
            packer.packString((String) item);
        }
    }

    private synchronized List<Object> answer(byte[] body) throws IOException {
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(body);
        Value value = unpacker.unpackValue();
        if (value.isIntegerValue() && unpacker.hasNext()) {
            value = unpacker.unpackValue();
        }
        unpacker.close();
        if (!value.isArrayValue() || value.asArrayValue().size() < 5) {
            return List.of(30, "Неверный формат сообщения");
        }
        ArrayValue message = value.asArrayValue();
        int type = message.get(0).asIntegerValue().toInt();
        if (type == 1800) {
            String pinpadId = message.get(8).toString();
            requests.add(type + " " + pinpadId);
            List<List<Object>> merchants = pinpads.get(pinpadId);
            return merchants != null ? List.of(0, "", merchants) : List.of(58, "Терминал не зарегистрирован");
        }
        if (type == 1100 || type == 1120) {
            String pinpadId = message.get(8).toString();
            List<List<Object>> merchants = pinpads.getOrDefault(pinpadId, Collections.emptyList());
            String merchantId = type == 1120 ? message.get(4).toString() : merchants.isEmpty() ? "" : (String) merchants.get(0).get(0);
            String name = "";
            for (List<Object> merchant : merchants) {
                if (merchant.get(0).equals(merchantId)) name = (String) merchant.get(1);
            }
            String terminalId = null;
            for (Map.Entry<String, String> terminal : terminals.entrySet()) {
                if (terminal.getValue().equals(merchantId)) terminalId = terminal.getKey();
            }
            requests.add(type + " " + terminalId);
            if (terminalId == null || merchants.isEmpty()) {
                return List.of(58, "Терминал не зарегистрирован");
            }
            return List.of(0, "", terminalId, merchantId, xml(TERMINAL_TAGS), xml(AID_LIST), xml(CAPK_LIST), xml(FLOOR_LIMITS),
                    "", "", "", name, "", "", "", "", "", "", 1);
        }
        String first = message.get(3).toString();
        String second = message.get(4).toString();
        String terminalId = first.equals(terminals.get(second)) ? second : second.equals(terminals.get(first)) ? first : null;
        requests.add(type + " " + (terminalId != null ? terminalId : second));
        if (type != 800 && type != 1700 && type != 802 && type != 1200 && type != 520 && type != 801 && type != 200) {
            return List.of(12, "Операция не поддерживается");
        }
        if (terminalId == null) {
            return List.of(58, "Терминал не зарегистрирован");
        }
        List<List<Object>> batch = batches.computeIfAbsent(terminalId, id -> new ArrayList<>());
        if (type == 200) {
            BigDecimal amount = BigDecimal.valueOf(message.get(5).asFloatValue().toDouble()).setScale(2, RoundingMode.HALF_UP);
            byte[] card = message.get(6).asBinaryValue().asByteArray();
            for (int i = 0; i < card.length; i++) card[i] ^= PinpadSession.DATA_KEY[i % PinpadSession.DATA_KEY.length];
            String pan = new String(card, StandardCharsets.US_ASCII).split("=")[0];
            String masked = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
            String date = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
            int number = ++transactions;
            if (cardBalance != null && amount.compareTo(cardBalance) > 0) {
                batch.add(List.of(200, amount.toPlainString(), "643", masked, "", "", "51", date));
                return List.of(51, "Недостаточно средств");
            }
            String authCode = String.format(Locale.US, "%06d", number);
            String rrn = String.format(Locale.US, "%012d", number);
            batch.add(List.of(200, amount.toPlainString(), "643", masked, authCode, rrn, "0", date));
            return List.of(0, "", "", authCode, "", "", rrn, "", number);
        } else if (type == 801) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            sessionKeys.put(terminalId, key);
            return List.of(0, "", "", "", "", key);
        } else if (type == 802) {
            batch.clear();
        } else if (type == 1200) {
            return List.of(0, "", batch);
        } else if (type == 520) {
            BigDecimal total = BigDecimal.ZERO;
            for (List<Object> operation : batch) {
                if (!"0".equals(operation.get(6))) continue;
                BigDecimal amount = new BigDecimal((String) operation.get(1));
                int kind = (Integer) operation.get(0);
                total = kind == 200 || kind == 420 ? total.add(amount) : kind == 220 || kind == 400 ? total.subtract(amount) : total;
            }
            BigDecimal terminalTotal = BigDecimal.valueOf(message.get(5).asFloatValue().toDouble());
            if (total.compareTo(terminalTotal) != 0) {
                return List.of(95, "Итоги не совпадают");
            }
            return List.of(0, "", total.doubleValue());
        }
        return List.of(0, "");
    }
}
