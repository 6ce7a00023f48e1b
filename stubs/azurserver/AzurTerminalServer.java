// Stands in for an Azur payment terminal, which the app reaches over TCP with its own client
// (azur.AzurConnection): a loopback server speaking the same line-per-message JSON, that keeps its
// batch of approved purchases and answers purchase (PUR) and settlement (SRV) from it.
package azurserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1 at a free port. A purchase is approved (approve "Y", a new rrn) while its
 * amount in minor units does not exceed the card's balance; otherwise declined with result_code
 * "51". Each purchase first gets an intermediate message. A settlement closes the batch and
 * answers its count and total.
 */
public class AzurTerminalServer {

    private final Gson gson = new Gson();
    private final ServerSocket server;
    private final List<Long> batch = new ArrayList<>();
    private long cardBalance = Long.MAX_VALUE;
    private int settlements;
    private int nextRrn = 100001;

    private AzurTerminalServer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "azur-terminal");
        thread.setDaemon(true);
        thread.start();
    }

    public static AzurTerminalServer start() throws IOException {
        return new AzurTerminalServer();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void setCardBalance(long minorUnits) {
        cardBalance = minorUnits;
    }

    public synchronized List<Long> getBatch() {
        return new ArrayList<>(batch);
    }

    public synchronized int getSettlements() {
        return settlements;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> talk(socket), "azur-terminal-link");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ignored) {
                // the server stopped
            }
        }
    }

    private void talk(Socket socket) {
        try (Socket link = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = link.getOutputStream();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                Map<String, Object> request = gson.fromJson(line, new TypeToken<Map<String, Object>>() {}.getType());
                for (Map<String, Object> reply : answer(request)) {
                    out.write((gson.toJson(reply) + "\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
            }
        } catch (IOException ignored) {
            // the client closed
        }
    }

    private synchronized List<Map<String, Object>> answer(Map<String, Object> request) {
        List<Map<String, Object>> replies = new ArrayList<>();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("message_id", request.get("message_id"));
        reply.put("ecr", request.get("ecr"));
        reply.put("ern", request.get("ern"));
        if ("PUR".equals(request.get("message_id"))) {
            Map<String, Object> progress = new LinkedHashMap<>(reply);
            progress.put("visual_host_response", "Приложите карту");
            replies.add(progress);
            long amount = ((Number) request.get("transaction_amount")).longValue();
            if (amount <= cardBalance) {
                batch.add(amount);
                reply.put("response_code", "00");
                reply.put("visual_host_response", "ОДОБРЕНО");
                reply.put("approve", "Y");
                reply.put("rrn", String.valueOf(nextRrn++));
            } else {
                reply.put("response_code", "51");
                reply.put("visual_host_response", "ОТКАЗ");
                reply.put("approve", "N");
                reply.put("result_code", "51");
                reply.put("error_description", "Недостаточно средств");
            }
        } else if ("SRV".equals(request.get("message_id"))) {
            long total = 0;
            for (long amount : batch) total += amount;
            reply.put("response_code", "00");
            reply.put("batch_count", batch.size());
            reply.put("batch_total", total);
            batch.clear();
            settlements++;
        } else {
            reply.put("response_code", "12");
            reply.put("error_description", "Неизвестная операция");
        }
        replies.add(reply);
        return replies;
    }
}
