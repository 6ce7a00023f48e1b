// Stands in for the bank host of the BluePad-50 payment library (com.wellelia.paymentlibrary),
// which the library's tasks reach with HttpService.post2 at fixed addresses (203.0.113.x:48080):
// a loopback server, reached through the library's host setting (HttpService.hostOverride), that
// reads the MessagePack requests the tasks send and answers from the terminals it knows.
package bluepadhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;

/**
 * A request is a MessagePack array (optionally after a leading 0): message type, then at 3 the
 * merchant id and at 4 the terminal id. The connection check (800) and the terminal's status
 * report (1700) of a known terminal are answered [0, ""]; an unknown terminal gets
 * [58, "Терминал не зарегистрирован"], any other message type [12, "Операция не поддерживается"].
 * Each request is kept as "type terminal".
 */
public class BluePadHostServer {

    private final HttpServer http;
    private final Map<String, String> terminals = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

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

    /** The requests received, each as "type terminal". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        List<Object> reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply = List.of(12, "Операция не поддерживается");
        } else {
            reply = answer(body);
        }
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        packer.packArrayHeader(reply.size());
        for (Object item : reply) {
            if (item instanceof Integer) packer.packInt((Integer) item);
            else packer.packString((String) item);
        }
        packer.close();
        byte[] out = packer.toByteArray();
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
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
        String merchantId = message.get(3).toString();
        String terminalId = message.get(4).toString();
        requests.add(type + " " + terminalId);
        if (type != 800 && type != 1700) {
            return List.of(12, "Операция не поддерживается");
        }
        if (!merchantId.equals(terminals.get(terminalId))) {
            return List.of(58, "Терминал не зарегистрирован");
        }
        return List.of(0, "");
    }
}
