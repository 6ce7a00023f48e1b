// Stands in for a network receipt printer (the GPrinter the app reaches over TCP, "host:port" in
// the printer settings): a loopback listener that takes the ESC/POS stream the app sends, as the
// printer would, and keeps what came out as lines: text in code page 866, and each raster image
// (GS v 0) read back as the content of the QR code it carries.
package netprinter;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens on 127.0.0.1 at a free port; a printer setting "127.0.0.1:{@link #getPort()}" reaches it.
 * Each connection is one print job, read to its end. {@link #getPrinted()} gives every line printed
 * so far; a QR image is the line "[QR] content", an image that is no readable QR "[image]".
 */
public final class NetworkPrinterServer {

    private static final Charset CP866 = Charset.forName("cp866");

    private final ServerSocket socket;
    private Thread acceptor;
    private final List<String> printed = new ArrayList<>();
    private int jobs;

    private NetworkPrinterServer(ServerSocket socket) {
        this.socket = socket;
    }

    public static NetworkPrinterServer start() throws IOException {
        NetworkPrinterServer server = new NetworkPrinterServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        server.acceptor = new Thread(server::acceptLoop, "network-printer");
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Turns the printer off: no connection is taken after this returns. The JDK closes a listening
     * socket for good only once the thread blocked in its accept() has left it, so that thread is
     * awaited; one still reading a job no longer holds it, and is awaited a second at most.
     */
    public void stop() throws IOException {
        socket.close();
        try {
            acceptor.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    /**
     * Print jobs (connections) finished so far.
     */
    public synchronized int getJobs() {
        return jobs;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try (Socket job = socket.accept()) {
                List<String> lines = read(job.getInputStream());
                synchronized (this) {
                    printed.addAll(lines);
                    jobs++;
                }
            } catch (IOException e) {
                // closed by stop, or a job broken off: the next one is taken
            }
        }
    }

    private static List<String> read(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            all.write(buffer, 0, n);
        }
        byte[] data = all.toByteArray();

        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            if (i + 8 <= data.length && data[i] == 0x1D && data[i + 1] == 0x76 && data[i + 2] == 0x30) {
                int bytesPerRow = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
                int height = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
                int start = i + 8;
                i = Math.min(data.length, start + bytesPerRow * height);
                lines.add(readImage(data, start, bytesPerRow, height));
            } else if (data[i] == '\n') {
                lines.add(new String(text.toByteArray(), CP866));
                text.reset();
                i++;
            } else {
                text.write(data[i]);
                i++;
            }
        }
        if (text.size() > 0) {
            lines.add(new String(text.toByteArray(), CP866));
        }
        return lines;
    }

    private static String readImage(byte[] data, int start, int bytesPerRow, int height) {
        int width = bytesPerRow * 8;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = start + y * bytesPerRow + x / 8;
                boolean dot = index < data.length && (data[index] & (0x80 >> (x % 8))) != 0;
                pixels[y * width + x] = dot ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return readQr(width, height, pixels);
    }

    /**
     * A printed image as kept: "[QR] content" when it holds a QR code, else "[image]".
     */
    public static String readQr(int width, int height, int[] pixels) {
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            // The image is the bare code as printed (no quiet zone around it): read as such.
            return "[QR] " + new QRCodeReader().decode(bitmap,
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return "[image]";
        }
    }
}
