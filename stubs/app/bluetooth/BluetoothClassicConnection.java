// Stand-in for the Bluetooth thermal printer library (static API over a classic Bluetooth serial
// link, e.g. to a "TP801" printer). This stand-in plays the printer: it accepts a connection to
// any well-formed Bluetooth address and keeps the bytes sent to it.
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Printer link. Calls return 0 on success and -1 when no printer is open.
 */
public class BluetoothClassicConnection {

    /**
     * Encoding of text sent with writeText and writeData.
     */
    public static String charsetName = "gb2312";

    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static String address;
    private static int mode;

    private final Context context;
    private final String deviceName;

    public BluetoothClassicConnection(Context context, String deviceName) {
        this.context = context;
        this.deviceName = deviceName;
    }

    /**
     * Joins two command bytes into one code, e.g. combine(0x1B, 0x40) is 0x1B40.
     */
    public static int combine(int code1, int code2) {
        return ((code1 & 0xFF) << 8) | (code2 & 0xFF);
    }

    public static boolean isReady() {
        return address != null;
    }

    public static synchronized int openDevice(String deviceAddress) {
        if (deviceAddress == null || !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            address = null;
            return -1;
        }
        address = deviceAddress;
        printed.reset();
        return 0;
    }

    public static int setMode(int printMode) {
        if (!isReady()) {
            return -1;
        }
        mode = printMode;
        return 0;
    }

    public static int writeText(String text) throws UnsupportedEncodingException {
        return write(text.getBytes(charsetName));
    }

    public static int writeData(String text) throws UnsupportedEncodingException {
        return write(text.getBytes(charsetName));
    }

    public static int sendByte(byte value) {
        return write(new byte[]{value});
    }

    private static synchronized int write(byte[] data) {
        if (!isReady()) {
            return -1;
        }
        printed.write(data, 0, data.length);
        return 0;
    }
}
