/*
 * Opens a TCP socket to the given host and port, then sends and receives one JSON object per line
 * as maps. connect() must succeed before send() or receive(), because it creates the socket,
 * reader and output stream that both use. close() sets all three to null, so using the link again
 * needs a new connect(). send() is synchronized so that lines written from two threads cannot
 * interleave.
 */
package azur;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * TCP link to an Azur payment terminal. Messages are flat key/value maps (message_id, ecr, ern,
 * transaction_amount, ... one way; response_code, approve, rrn, ... the other), each sent as one
 * line of UTF-8 JSON ended by '\n'. receive() blocks until the terminal's next message arrives.
 */
public class AzurConnection {

    /**
     * Milliseconds allowed for the TCP connect; no read timeout is set, so receive() can wait
     * indefinitely.
     */
    private static final int CONNECT_TIMEOUT = 15000;

    private final String host;
    private final int port;
    private final Gson gson = new Gson();
    private Socket socket;
    private BufferedReader reader;
    private OutputStream output;

    public AzurConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            output = socket.getOutputStream();
        } catch (IOException e) {
            // Closing here leaves the socket, reader and output all null after a failed connect.
            close();
            throw new UncheckedIOException("Нет связи с терминалом " + host + ":" + port, e);
        }
    }

    public synchronized void send(Map packet) throws IOException {
        // Gson writes compact single-line JSON by default, so the trailing newline marks exactly
        // where one message ends.
        output.write((gson.toJson(packet) + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    public Map receive() throws IOException {
        String line;
        // Blank lines are skipped; end of stream shows up as a null line and becomes an
        // IOException.
        do {
            line = reader.readLine();
            if (line == null) {
                throw new IOException("Терминал закрыл соединение");
            }
        } while (line.trim().isEmpty());
        // For Object values, Gson turns JSON numbers into Double, so callers get 5.0 rather than
        // 5.
        return gson.fromJson(line, new TypeToken<Map<String, Object>>() {}.getType());
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        } finally {
            // The finally block clears the fields even when socket.close() throws.
            socket = null;
            reader = null;
            output = null;
        }
    }
}
