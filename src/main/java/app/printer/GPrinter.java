package app.printer;

import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.logging.ServerLogger;

/**
 * GPrinter network printer. It takes the same command stream as BluetoothPrinter, sent over TCP
 * to the "host:port" kept in the settings' model name.
 */
public class GPrinter extends BluetoothPrinter {

    private static final int CONNECT_TIMEOUT_MS = 10000;

    public GPrinter(PrinterSettings settings) {
        super(settings);

        if (settings.getConnectionType() == ConnectionType.SOCKET) {
            String[] hostPort = settings.getModelName().split(":");
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), CONNECT_TIMEOUT_MS);
                // Closing the stream in close() also closes the socket.
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                ServerLogger.instance.logThrowable(e);
                try {
                    socket.close();
                } catch (IOException e1) {
                    ServerLogger.instance.logThrowable(e1);
                }
                throw new RuntimeException("Нет соединения с принтером");
            }
        }
    }
}
