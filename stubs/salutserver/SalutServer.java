// Stands in for the Salut fiscal core of a Wizarpos terminal, which the app reaches over HTTP
// JSON-RPC with its own client (SalutApi, used by app.kkt2.SalutKktDriver and
// app.printer.SalutPrinter): a small loopback server that keeps a register's shift, counters and
// printed documents and answers each call from that state.
package salutserver;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import netprinter.NetworkPrinterServer;

/**
 * Listens on 127.0.0.1 at a free port; a Salut KKT profile with {@link #getUrl()} reaches it. A
 * call is POST /?jsonrpc={"type":..,"method":..,"params":{..}}, a slip's text comes as the form
 * field "check". Answers are {"jsonrpc":"2.0","result":{..}}; a refused command answers
 * {"error":{"code":..,"message":..}}. Amounts of an order are in kopecks. Printed documents are
 * kept in {@link #getPrinted()}; a slip whose first line is an image (a base64 PNG, as
 * app.printer.SalutPrinter sends a QR code) keeps that line as "[QR] content", or "[image]" when
 * no QR is read. The client sends the JSON unescaped in the query, which the JDK's HttpServer
 * refuses, so the server reads plain HTTP/1.1 from a socket, one request a connection.
 */
public final class SalutServer {

    private static final String MODEL = "WIZARPOS Q2";
    private static final String SERIAL = "0000000000017777";
    private static final String REG_NUMBER = "0000000001017777";
    private static final String FN_NUMBER = "9999078900017777";
    private static final String INN = "7701234567";

    private final ServerSocket socket;
    private final Gson gson = new Gson();
    private final List<String> printed = new ArrayList<>();

    /**
     * State lives only in this object, so each start() begins with the shift closed, shift number
     * 0 and document number 1, whereas a real register keeps its counters in its fiscal drive
     * across restarts.
     */
    private boolean shiftOpened;
    private int shiftNumber;
    private int receiptNumber;
    private int lastDocumentNumber = 1;

    private SalutServer(ServerSocket socket) {
        this.socket = socket;
    }

    public static SalutServer start() throws IOException {
        SalutServer server = new SalutServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        Thread thread = new Thread(server::serve, "salut-core");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                handle(client.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                // closed by stop(), or the client went away
            }
        }
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                length = Integer.parseInt(header.substring("content-length:".length()).trim());
        }
        byte[] content = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(content, read, length - read);
            if (n < 0) break;
            read += n;
        }
        String target = requestLine.length > 1 ? requestLine[1] : "";
        int query = target.indexOf("?jsonrpc=");
        if (!"POST".equals(requestLine[0]) || query < 0) {
            send(out, 400, "{}");
            return;
        }
        Map call = gson.fromJson(URLDecoder.decode(target.substring(query + "?jsonrpc=".length()), "UTF-8"), Map.class);
        String check = null;
        String body = new String(content, StandardCharsets.UTF_8);
        if (body.startsWith("check=")) {
            check = URLDecoder.decode(body.substring("check=".length()), "UTF-8");
        }
        Map params = call.get("params") instanceof Map ? (Map) call.get("params") : new LinkedHashMap();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("jsonrpc", "2.0");
        synchronized (this) {
            try {
                answer.put("result", answer(String.valueOf(call.get("method")), params, check));
            } catch (Refused e) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", e.code);
                error.put("message", e.getMessage());
                answer.put("error", error);
            }
        }
        send(out, 200, gson.toJson(answer));
    }

    private Map<String, Object> answer(String method, Map params, String check) throws Refused {
        Map<String, Object> result = new LinkedHashMap<>();
        switch (method) {
            case "getAdditionalInformation":
                result.put("serialNumber", SERIAL);
                result.put("registrationNumber", REG_NUMBER);
                result.put("inn", INN);
                result.put("model", MODEL);
                result.put("shiftNumber", shiftNumber);
                result.put("lastDocumentNumber", lastDocumentNumber);
                return result;
            case "requestLastShiftStatus":
                result.put("shiftOpened", shiftOpened);
                result.put("shiftNumber", shiftNumber);
                result.put("lastDocumentNumber", lastDocumentNumber);
                return result;
            case "openShift":
                if (shiftOpened)
                    throw new Refused(2, "Смена уже открыта");
                shiftOpened = true;
                shiftNumber++;
                receiptNumber = 0;
                lastDocumentNumber++;
                printed.add("ОТКРЫТИЕ СМЕНЫ " + shiftNumber + " " + params.get("cashier"));
                result.put("shiftNumber", shiftNumber);
                return result;
            case "closeShift":
                if (!shiftOpened)
                    throw new Refused(3, "Смена не открыта");
                shiftOpened = false;
                lastDocumentNumber++;
                printed.add("ЗАКРЫТИЕ СМЕНЫ " + shiftNumber + " " + params.get("cashier"));
                result.put("shiftNumber", shiftNumber);
                return result;
            case "printReport":
                printed.add(params.get("type") + "-ОТЧЁТ, СМЕНА " + shiftNumber);
                return result;
            case "printSlipCheck":
                // Nothing reaches paper: the slip is only kept in the printed list, with its
                // leading image line handled as readImage decides.
                printed.add(check == null ? "" : readImage(check));
                return result;
            case "createOrder":
                return createOrder((Map) params.get("json"));
            default:
                throw new Refused(-32601, "Неизвестный метод " + method);
        }
    }

    /**
     * The order is registered only in an open shift, with lines that each have a VAT code and a
     * calculation method, and paid in full.
     */
    private Map<String, Object> createOrder(Map order) throws Refused {
        if (!shiftOpened)
            throw new Refused(3, "Смена не открыта");
        if (order == null || !(order.get("items") instanceof List) || ((List) order.get("items")).isEmpty())
            throw new Refused(4, "Чек не содержит позиций");
        long total = 0;
        List<String> lines = new ArrayList<>();
        for (Object line : (List) order.get("items")) {
            Map details = (Map) ((Map) line).get("details");
            if (details == null || details.get("vat") == null || details.get("calculationMethod") == null)
                throw new Refused(5, "Неверные параметры позиции");
            BigDecimal quantity = new BigDecimal(String.valueOf(((Map) line).get("quantity")));
            long price = ((Number) details.get("price")).longValue();
            total += quantity.multiply(BigDecimal.valueOf(price)).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
            lines.add(details.get("name") + " " + quantity.stripTrailingZeros().toPlainString() + " x " + BigDecimal.valueOf(price, 2));
        }
        long paid = 0;
        for (String kind : new String[]{"cash", "nonCash", "prepayment", "postpayment", "counterProvision"}) {
            if (order.get(kind) instanceof Number)
                paid += ((Number) order.get(kind)).longValue();
        }
        if (paid < total)
            throw new Refused(6, "Сумма оплаты меньше суммы чека");
        receiptNumber++;
        lastDocumentNumber++;
        lines.add("ИТОГ " + BigDecimal.valueOf(total, 2));
        printed.add(String.join("\n", lines));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("receiptNumber", receiptNumber);
        result.put("shiftNumber", shiftNumber);
        result.put("fiscalDocumentNumber", lastDocumentNumber);
        result.put("fnNumber", FN_NUMBER);
        // A real fiscal sign is computed by the fiscal drive with its key; here it is the absolute
        // hash of the drive number joined with the document number, so the same document number
        // always gives the same sign.
        result.put("fiscalSign", String.valueOf(Math.abs((FN_NUMBER + lastDocumentNumber).hashCode())));
        result.put("dateTime", new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH).format(new Date()));
        return result;
    }

    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static String readImage(String check) {
        String first = check.split("\n", 2)[0];
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(first)));
        } catch (IllegalArgumentException | IOException e) {
            image = null;
        }
        if (image == null) return check;
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return NetworkPrinterServer.readQr(width, height, pixels) + check.substring(first.length());
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static void send(OutputStream out, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Bad Request") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}
