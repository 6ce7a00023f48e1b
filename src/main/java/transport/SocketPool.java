/*
 * Keeps sockets in a SparseArray so callers refer to each connection by an integer number. A
 * caller creates a socket to get its number, then connects, sets a timeout, writes and reads by
 * that number, and finally closes and deletes it. Every operation that reaches a socket catches
 * IOException and NullPointerException, logs them and carries on, so an unknown number or a failed
 * call never throws to the caller; a failed read returns an empty array.
 */
package transport;

import android.util.SparseArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import static logging.ConsoleLogger.forTag;

public class SocketPool {

    /**
     * Keyed by socket number and kept in key order, which createSocket relies on to find the
     * highest number.
     */
    private final SparseArray sockets = new SparseArray();

    public void closeAll() {
        forTag("SocketsManager").debug("closeAllSockets");
        for (int i = 0; i < sockets.size(); i++) {
            Integer key = sockets.keyAt(i);
            closeSocket(key);
        }
        // closeSocket leaves the entry mapped to a closed socket, so entries are removed only here
        // or by deleteSocket.
        sockets.clear();
    }

    public void closeSocket(int socketNumber) {
        forTag("SocketsManager").debug("closeSocket %s", socketNumber);
        try {
            Socket socket = (Socket) sockets.get(socketNumber);
            socket.close();
        } catch (IOException | NullPointerException e) {
            forTag("SocketsManager").error("closeSocket failed: %s", e.toString());
        }
    }

    public void connectSocket(int socketNumber, String host, int port) {
        forTag("SocketsManager").debug("connectSocket %s, host %s, port %s", socketNumber, host, port);
        InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
        try {
            Socket socket = (Socket) sockets.get(socketNumber);
            // Fixed 60-second connect timeout, independent of setSocketTimeout.
            socket.connect(inetSocketAddress, 60000);
        } catch (IOException | NullPointerException e) {
            forTag("SocketsManager").error("connectSocket failed: %s", e.toString());
        }
    }

    public int createSocket() {
        forTag("SocketsManager").debug("createSocket");
        // Next number is one past the highest key, since SparseArray keeps keys sorted: keys 0 and
        // 3 give 4, so gaps below the highest key are not reused.
        int socketNumber = sockets.size() == 0 ? 0 : sockets.keyAt(sockets.size() - 1) + 1;
        Socket socket = new Socket();
        sockets.put(socketNumber, socket);
        return socketNumber;
    }

    public void deleteSocket(int socketNumber) {
        forTag("SocketsManager").debug("deleteSocket %s", socketNumber);
        sockets.delete(socketNumber);
    }

    public byte[] readFromSocket(int socketNumber, int maxLength) {
        try {
            byte[] buffer = new byte[maxLength];
            Socket socket = (Socket) sockets.get(socketNumber);
            // One read of at most maxLength bytes; a timeout, end of stream (-1) or a zero-byte
            // read all end in the empty array below.
            int size = socket.getInputStream().read(buffer);
            if (size > 0) {
                forTag("SocketsManager").debug("readFromSocket: %s, length: %s", socketNumber, size);
                return Arrays.copyOf(buffer, size);
            }
        } catch (IOException | NullPointerException e) {
            forTag("SocketsManager").error("readFromSocket failed: %s", e.toString());
        }
        return new byte[0];
    }

    public void setSocketTimeout(int socketNumber, int timeout) {
        forTag("SocketsManager").debug("setSocketTimeout, socket: %s, timeout: %s * 10ms", socketNumber, timeout);
        try {
            Socket socket = (Socket) sockets.get(socketNumber);
            // Caller units are tens of milliseconds: 50 becomes a 500 ms read timeout.
            socket.setSoTimeout(timeout * 10);
        } catch (IOException | NullPointerException e) {
            forTag("SocketsManager").error("setSocketTimeout failed: %s", e.toString());
        }
    }

    public void writeToSocket(int socketNumber, byte[] data) {
        try {
            Socket socket = (Socket) sockets.get(socketNumber);
            OutputStream stream = socket.getOutputStream();
            stream.write(data);
            stream.flush();
        } catch (IOException | NullPointerException e) {
            forTag("SocketsManager").error("writeToSocket failed: %s", e.toString());
        }
    }
}
