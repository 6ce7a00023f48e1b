// Stands in for the Belnerix fiscal server, which the app reaches over HTTP with its own client
// (belnerix.BelnerixHttpClient): a small loopback server that keeps a register's shift and
// counters and answers the calls the driver makes from that state.
package belnerixserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1 at a free port; a Belnerix KKT profile with host 127.0.0.1 and
 * {@link #getPort()} reaches it. Every call needs basic auth with the login and password given to
 * {@link #start}. Answers are {"document":{"result":0,"data":{...}}}; a refused command has a
 * non-zero result and message.resultDescription. Printed documents are kept in
 * {@link #getPrinted()}.
 */
public final class BelnerixServer {

    private static final String SERIAL = "0491000000012345";
    private static final String FS_NUMBER = "9999078900012345";
    private static final String REG_NUMBER = "0000000001012345";

    private final HttpServer http;
    private final String credentials;
    private final Gson gson = new Gson();
    private final List<String> printed = new ArrayList<>();

    private boolean cycleOpen;
    private int cycleNumber;
    private int lastDocNumber = 1;
    private int checkNumber;
    private int offlineDocs;
    private Date firstOfflineDoc;
    private boolean paperOut;
    private boolean notPrintedCheck;

    private BelnerixServer(HttpServer http, String login, String password) {
        this.http = http;
        this.credentials = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static BelnerixServer start(String login, String password) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BelnerixServer server = new BelnerixServer(http, login, password);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * While out of paper, a fiscal check is still registered but not printed; the status then
     * reports it (hasNotPrintedCheck) until reprintlastcheck.json prints it.
     */
    public synchronized void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cashbox\"");
                send(exchange, 401, "{}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map body = "POST".equals(exchange.getRequestMethod()) ? gson.fromJson(read(exchange.getRequestBody()), Map.class) : null;
            Object answer;
            synchronized (this) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), body);
            }
            send(exchange, answer == null ? 404 : 200, answer == null ? "{}" : gson.toJson(answer));
        } finally {
            exchange.close();
        }
    }

    private Object answer(String command, Map body) {
        switch (command) {
            case "cashboxstatus.json":
                return ok(map("cashboxStatus", status()));
            case "reprintlastcheck.json":
                notPrintedCheck = false;
                printed.add("ПОВТОР ЧЕКА " + checkNumber);
                return ok(new LinkedHashMap<>());
            case "cycleopen.json":
                if (cycleOpen)
                    return refused(2, "Смена уже открыта");
                cycleOpen = true;
                cycleNumber++;
                checkNumber = 0;
                nextDocument();
                printed.add("ОТКРЫТИЕ СМЕНЫ " + cycleNumber);
                return ok(new LinkedHashMap<>());
            case "cycleclose.json":
                if (!cycleOpen)
                    return refused(3, "Смена не открыта");
                cycleOpen = false;
                nextDocument();
                printed.add("ЗАКРЫТИЕ СМЕНЫ " + cycleNumber);
                return ok(new LinkedHashMap<>());
            case "xreport.json":
                printed.add("X-ОТЧЁТ, СМЕНА " + cycleNumber);
                return ok(new LinkedHashMap<>());
            case "printtext.json":
            case "printrichtext.json":
                printed.add(gson.toJson(body));
                return ok(new LinkedHashMap<>());
            case "fiscalcheck.json":
                return fiscalCheck(body);
            default:
                return null;
        }
    }

    /**
     * A receipt opens the shift when it is closed; the answer carries the fiscal tags the driver
     * reads: 1041 FN number, 1040 document number, 1012 time, 1042 receipt number, 1038 shift,
     * 1077 fiscal sign.
     */
    private Object fiscalCheck(Map body) {
        Map data = (Map) ((Map) body.get("document")).get("data");
        if (!(data.get("fiscprops") instanceof List) || ((List) data.get("fiscprops")).isEmpty())
            return refused(4, "Чек не содержит реквизитов");
        if (!cycleOpen) {
            cycleOpen = true;
            cycleNumber++;
            checkNumber = 0;
            nextDocument();
        }
        checkNumber++;
        nextDocument();
        offlineDocs++;
        if (firstOfflineDoc == null)
            firstOfflineDoc = new Date();
        if (paperOut)
            notPrintedCheck = true;
        else
            printed.add(gson.toJson(body));

        List<Object> props = new ArrayList<>();
        props.add(prop(1041, FS_NUMBER, null));
        props.add(prop(1040, lastDocNumber, null));
        props.add(prop(1012, new Date().getTime() / 1000, new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date())));
        props.add(prop(1042, checkNumber, null));
        props.add(prop(1038, cycleNumber, null));
        props.add(prop(1077, String.valueOf(Math.abs((FS_NUMBER + lastDocNumber).hashCode())), null));
        Map<String, Object> result = map("docNumber", checkNumber);
        result.put("fiscprops", props);
        return ok(result);
    }

    private void nextDocument() {
        lastDocNumber++;
    }

    private Map<String, Object> status() {
        Map<String, Object> transport = map("state", offlineDocs == 0 ? 1 : 0);
        transport.put("firstDocDt", firstOfflineDoc == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(firstOfflineDoc));
        transport.put("firstDocNumber", lastDocNumber - offlineDocs + 1);
        transport.put("offlineDocsCount", offlineDocs);
        Map<String, Object> fsStatus = map("lastDocNumber", lastDocNumber);
        fsStatus.put("transport", transport);
        Map<String, Object> status = map("cycleNumber", cycleNumber);
        // The key is present only while the shift is closed.
        if (!cycleOpen)
            status.put("cycleClosed", true);
        status.put("fsStatus", fsStatus);
        status.put("serial", SERIAL);
        status.put("modelstr", "Белнерикс-Ф");
        status.put("regNumber", REG_NUMBER);
        status.put("fsNumber", FS_NUMBER);
        status.put("hasNotPrintedCheck", notPrintedCheck);
        return status;
    }

    private static Map<String, Object> prop(int tag, Object value, String printable) {
        Map<String, Object> prop = map("tag", tag);
        prop.put("value", value);
        if (printable != null)
            prop.put("printable", printable);
        return prop;
    }

    private static Map<String, Object> ok(Map<String, Object> data) {
        Map<String, Object> document = map("result", 0);
        document.put("data", data);
        return map("document", document);
    }

    private static Map<String, Object> refused(int code, String description) {
        Map<String, Object> document = map("result", code);
        document.put("message", map("resultDescription", description));
        return map("document", document);
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
