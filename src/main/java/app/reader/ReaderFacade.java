/*
 * Static pass-through to BluetoothClassicConnection: each method forwards its arguments to the
 * static method of the same name and returns its int result. openDevice creates one connection
 * instance on its first call, tagged with a fixed name string, and keeps it in a static field.
 * Only sendByte passes charsetName on to the connection.
 */
package app.reader;

import app.bluetooth.BluetoothClassicConnection;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public class ReaderFacade {
    private static BluetoothClassicConnection reader;
    /**
     * Reaches BluetoothClassicConnection.charsetName only when sendByte copies it; writeText and
     * writeData do not copy it.
     */
    public static String charsetName = "gb2312";

    public static int combine(int code1, int code2) {
        return BluetoothClassicConnection.combine(code1, code2);
    }

    public static boolean isReady() {
        return BluetoothClassicConnection.isReady();
    }

    public static int openDevice(Context context, String address) {
        // Only the first call's context is used; later calls, even with another context, keep the
        // existing instance and just open the address.
        if (reader == null) {
            reader = new BluetoothClassicConnection(context, "TP801");
        }
        return BluetoothClassicConnection.openDevice(address);
    }

    public static int setMode(int mode) {
        return BluetoothClassicConnection.setMode(mode);
    }

    public static int writeText(String text) throws UnsupportedEncodingException {
        return BluetoothClassicConnection.writeText(text);
    }

    public static int writeData(String text) throws UnsupportedEncodingException {
        return BluetoothClassicConnection.writeData(text);
    }

    public static int sendByte(byte value) {
        // Copied before every send, so the current value of charsetName is in place for this byte.
        BluetoothClassicConnection.charsetName = charsetName;
        return BluetoothClassicConnection.sendByte(value);
    }
}
