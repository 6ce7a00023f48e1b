// Stands in for a TTK payment terminal, which the app reaches over TCP with its own client
// (com.galvevik.sdk.hardware.reader.ttk.TtkClient): a loopback server reading the frames that
// client writes (two-byte big-endian length, then BER-like tag-length-value fields) and answering
// purchases from its own rule.
package ttkserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1 at a free port, one request per connection. A purchase (field 1 "PUR") is
 * approved (161 "Y", rrn in 24, slip in 152) while its amount (field 4, minor units) does not
 * exceed the card balance; otherwise declined (161 "N", 155 "3531", 24411 "51", 160 the reason).
 * Approved purchases stay in the batch, each with the card presented for it ({@link #presentCard}),
 * until a settlement (service 32). The service request 45 binds the terminal to an account:
 * approved only when its credentials (field 24320, "login:password") are those of the account the
 * terminal was set up for ({@link #setAccount}). Replies echo the operation (129), transaction id
 * (130) and sequence number (131).
 */
public class TtkTerminalServer {

    private static final Charset CP1251 = Charset.forName("cp1251");

    private final ServerSocket server;
    private final List<Map<Integer, String>> requests = new ArrayList<>();
    private long cardBalance = Long.MAX_VALUE;
    private int nextRrn = 700001;
    private String account;
    private String card = "2200000000000004";
    private final Map<String, Purchase> batch = new LinkedHashMap<>();
    private int settlements;

    private TtkTerminalServer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ttk-terminal");
        thread.setDaemon(true);
        thread.start();
    }

    public static TtkTerminalServer start() throws IOException {
        return new TtkTerminalServer();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void setCardBalance(long minorUnits) {
        cardBalance = minorUnits;
    }

    public synchronized void setAccount(String login, String password) {
        account = login + ":" + password;
    }

    /** The card (its PAN) that pays the next purchases. */
    public synchronized void presentCard(String pan) {
        card = pan;
    }

    /** The approved purchases not yet settled, by rrn. */
    public synchronized Map<String, Purchase> getBatch() {
        return new LinkedHashMap<>(batch);
    }

    public synchronized int getSettlements() {
        return settlements;
    }

    /**
     * The requests received, each as tag → text.
     */
    public synchronized List<Map<Integer, String>> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> talk(socket), "ttk-terminal-link");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ignored) {
                // the server stopped
            }
        }
    }

    private void talk(Socket link) {
        try (Socket socket = link) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] frame = new byte[in.readUnsignedShort()];
            in.readFully(frame);
            byte[] reply = answer(parse(frame));
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{(byte) (reply.length >> 8), (byte) reply.length});
            out.write(reply);
            out.flush();
            Thread.sleep(200);
        } catch (IOException | InterruptedException ignored) {
            // the client closed
        }
    }

    private static Map<Integer, String> parse(byte[] data) {
        Map<Integer, String> fields = new LinkedHashMap<>();
        int pos = 0;
        while (pos < data.length) {
            int tag = data[pos++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int next;
                do {
                    next = data[pos++] & 0xFF;
                    tag = (tag << 8) | next;
                } while ((next & 0x80) != 0);
            }
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) length = (length << 8) | (data[pos++] & 0xFF);
            }
            fields.put(tag, new String(data, pos, length, CP1251));
            pos += length;
        }
        return fields;
    }

    private synchronized byte[] answer(Map<Integer, String> request) {
        requests.add(request);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, 129, request.get(1));
        field(out, 130, request.get(2));
        field(out, 131, request.get(3));
        String service = request.get(26);
        if ("SRV".equals(request.get(1)) && ("45".equals(service) && account != null && account.equals(request.get(24320))
                || "32".equals(service))) {
            if ("32".equals(service)) {
                batch.clear();
                settlements++;
            }
            field(out, 161, "Y");
        } else if ("PUR".equals(request.get(1)) && Long.parseLong(request.get(4)) <= cardBalance) {
            String rrn = String.valueOf(nextRrn++);
            batch.put(rrn, new Purchase(Long.parseLong(request.get(4)), card));
            field(out, 161, "Y");
            field(out, 24, rrn);
            field(out, 152, "ОПЛАТА\nСУММА " + request.get(4) + "\nRRN " + rrn + "\nОДОБРЕНО");
        } else {
            field(out, 161, "N");
            field(out, 155, "3531");
            field(out, 24411, "51");
            field(out, 160, "Недостаточно средств");
        }
        return out.toByteArray();
    }

    /** An approved purchase: its amount in minor units and the PAN of the card presented. */
    public static final class Purchase {
        public final long amount;
        public final String pan;

        Purchase(long amount, String pan) {
            this.amount = amount;
            this.pan = pan;
        }
    }

    private static void field(ByteArrayOutputStream out, int tag, String text) {
        byte[] value = text == null ? new byte[0] : text.getBytes(CP1251);
        if (tag > 0xFF) out.write(tag >>> 8);
        out.write(tag & 0xFF);
        if (value.length < 0x80) {
            out.write(value.length);
        } else {
            out.write(0x81);
            out.write(value.length);
        }
        out.write(value, 0, value.length);
    }
}
