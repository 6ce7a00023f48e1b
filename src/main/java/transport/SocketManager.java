/*
 * Wraps one TCP socket for blocking send and receive, logging each transfer in hex. connect must
 * run first; every other method except close throws IllegalStateException while no socket exists.
 * Reads go through one reused buffer and return a copy trimmed to the bytes actually read.
 */
package transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import static logging.ConsoleLogger.forTag;

public class SocketManager {

    /**
     * Scratch space for receiveWithTimeout; setBufferSize replaces it, and its length caps the
     * length a single receive may request.
     */
    private byte[] buffer = new byte[16384];
    private Socket socket;

    private void clearBuffer() {
        Arrays.fill(buffer, (byte) 0);
    }

    public void close() throws IOException {
        if (socket == null) {
            return;
        }
        socket.close();
    }

    public void connect(SocketAddress socketAddress, int timeout) throws IOException {
        socket = new Socket();
        // The timeout here is in seconds, unlike the millisecond timeouts of the send and receive
        // methods: 5 becomes 5000 ms.
        socket.connect(socketAddress, timeout * 1000);
    }

    public byte[] receive(int length) throws IOException {
        return receiveWithTimeout(length, 10000);
    }

    public byte[] receiveWithTimeout(int length, int timeout) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("Socket wasn't opened");
        }
        clearBuffer();
        socket.setSoTimeout(timeout);
        InputStream stream = socket.getInputStream();
        // One read call, so fewer than length bytes may arrive; end of stream gives -1, a timeout
        // throws SocketTimeoutException, and length beyond the buffer size throws
        // IndexOutOfBoundsException.
        int size = stream.read(this.buffer, 0, length);
        if (size > 0) {
            forTag("SocketManager").verbose("readFromSocket length: %s", size);
            forTag("SocketManager").debug("socket buffer size: %s", socket.getReceiveBufferSize());
        }
        // max turns the -1 end-of-stream result into an empty array instead of a negative copy
        // length.
        byte[] result = Arrays.copyOf(this.buffer, Math.max(size, 0));
        forTag("SocketManager").debug("lan buffer in %s", ByteHex.toHexString(result));
        return result;
    }

    /**
     * Sets both socket buffer sizes and reallocates the local buffer, so later receives may
     * request up to size bytes.
     */
    public void setBufferSize(int size) throws SocketException {
        if (socket == null) {
            throw new IllegalStateException("Socket wasn't opened");
        }
        socket.setReceiveBufferSize(size);
        socket.setSendBufferSize(size);
        buffer = new byte[size];
    }

    public void setTimeout(int timeout) throws SocketException {
        if (socket == null) {
            throw new IllegalStateException("Socket wasn't opened");
        }
        socket.setSoTimeout(timeout);
    }

    public void send(byte[] data) throws IOException {
        sendWithTimeout(data, 10000);
    }

    public void sendWithTimeout(byte[] data, int timeout) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("Socket wasn't opened");
        }
        // This read timeout stays set for later receives; it does not bound the blocking write
        // below.
        socket.setSoTimeout(timeout);
        OutputStream stream = socket.getOutputStream();
        forTag("SocketManager").debug("lan buffer out %s", ByteHex.toHexString(data));
        forTag("SocketManager").verbose("writeToSocket length: %s", data.length);
        stream.write(data);
        stream.flush();
    }
}
