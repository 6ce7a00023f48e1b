/*
 * Prints receipt text, QR codes and raw image bytes on a printer reached over a Bluetooth RFCOMM
 * socket. The constructor turns the adapter on if it is off, connects to the device whose hardware
 * address is stored as the settings' model name, and keeps the socket's output stream. Every print
 * method writes to that shared stream, so it needs a Bluetooth connection type; with any other
 * type the stream stays null. Text is sent as cp866 bytes ending in a newline. close releases the
 * stream first, then the socket.
 */
package app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import app.logging.ServerLogger;

public class BluetoothPrinter implements Printer {
    /**
     * The standard Serial Port Profile UUID, which opens a serial-style RFCOMM channel to the
     * printer.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;
    protected OutputStream outputStream;
    /**
     * Line width in characters that getWidth reports; nothing here changes it.
     */
    private int width = 32;

    public BluetoothPrinter(final PrinterSettings settings) {

        if (settings.getConnectionType() == ConnectionType.BLUETOOTH) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) {
                // A refused enable, or an interrupt, ends the wait; the connect below then fails.
                boolean enabling = adapter.enable();
                // Polls every 500 ms until the adapter reports enabled. The loop is skipped
                // entirely when enable() returned false.
                while (enabling && !adapter.isEnabled()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        enabling = false;
                    }
                }
            }

            try {
                // The model name from the settings is used as the device's Bluetooth hardware
                // address.
                final BluetoothDevice device = adapter.getRemoteDevice(settings.getModelName());
                socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);//Need a BluetoothDevice before trying to create a socket
                socket.connect();//This is a blocking call and will only return on a successful connection or an exception
                outputStream = socket.getOutputStream();

            } catch (IOException e) {
                // On a failed connect, whatever was already opened is closed before the failure is
                // rethrown unchecked, so the caller gets no printer object.
                ServerLogger.instance.logThrowable(e);
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e1) {
                    ServerLogger.instance.logThrowable(e);
                }
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Writes a raw byte block and flushes it, then sleeps one second before returning so the next
     * write follows a pause. Any error, including an interrupt, is only printed.
     */
    private void writeBytes(byte[] data) {
        try {
            outputStream.write(new byte[]{});
            outputStream.write(data);
            outputStream.flush();
            Thread.sleep(1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Encodes content as a QR matrix of at least 200×200, copies it into a black-and-white bitmap,
     * and converts it with EscPosImage before writing it. Three line feeds follow. Any failure
     * skips the code without output.
     */
    private void printQrCode(String content) {
        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix matrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, 200, 200);
            // These locals shadow the width field and take the matrix size rather than the
            // character width.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    // BitMatrix.get takes column then row, the same order as setPixel, so the
                    // image is not transposed.
                    bm.setPixel(i, j, matrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            byte[] data = EscPosImage.toBytes(bm);
            writeBytes(data);
            feedLines(3);
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void updateDelayedPrint() {

    }

    /**
     * Each fed line is one cp866 newline, with a single flush after all of them; feedLines(3)
     * sends three newline bytes. I/O errors are ignored.
     */
    public void feedLines(int numberOfLines) {
        try {
            outputStream.write(new byte[]{});
            for (int i = 0; i < numberOfLines; i++)
                outputStream.write("\n".getBytes("cp866"));
            outputStream.flush();
        } catch (IOException e) {
            //do nothing
        }
    }

    @Override
    public void close() throws IOException {
        if (outputStream != null) {
            outputStream.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void cutPaper() {
        try {
            outputStream.write(new byte[]{});
            outputStream.flush();
        } catch (IOException ignored) {

        }
    }

    @Override
    public void printTextWithBarcode(String text, String barcode) {
        printText(text);
        printQrCode(barcode);
        feedLines(2);
    }

    @Override
    public void flush() {

    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public void printTextWithImage(String text, String image) {
        // image is Base64 of bytes already in the printer's format, and they are written unchanged
        // before the text. A null image skips this step. Malformed Base64 makes Base64.decode
        // throw IllegalArgumentException, which reaches the caller.
        if (image != null)
            writeBytes(Base64.decode(image, Base64.DEFAULT));
        printText(text);
        feedLines(2);
    }

    @Override
    public void printText(String text) {
        try {
            outputStream.write(new byte[]{});
            outputStream.write(new byte[]{});
            outputStream.write((text + "\n").getBytes("cp866"));
            outputStream.flush();
        } catch (IOException e) {
            //do nothing
        }
    }
}
