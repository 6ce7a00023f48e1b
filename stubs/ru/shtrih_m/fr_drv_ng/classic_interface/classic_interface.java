// Stands in for the Shtrih-M fr_drv_ng driver's classic interface (a native library). It keeps the
// connection and print state of one register in memory and writes what would be printed to the log
// under the tag "fr_drv_ng". Methods return 0 on success or a negative driver error code.
package ru.shtrih_m.fr_drv_ng.classic_interface;

import android.util.Log;

public class classic_interface {

    /**
     * Horizontal alignment of a 2D barcode.
     */
    public enum TBarcodeAlignment {
        baCenter, baLeft, baRight
    }

    private static final String TAG = "fr_drv_ng";
    private static final int ERROR_NO_CONNECTION = -1;

    private int password;
    private String connectionUri;
    private boolean connected;
    private int ecrMode;
    private boolean delayedPrint;
    private boolean fullCut;
    private String stringForPrinting = "";
    private String errorDescription = "Ошибок нет";
    private int lastResult;
    private final StringBuilder buffer = new StringBuilder();

    private String barcodeHex = "";
    private int barcodeType;
    private int barcodeDataLength;
    private int barcodeParameter1;
    private int barcodeParameter3;
    private int barcodeParameter5;
    private TBarcodeAlignment barcodeAlignment = TBarcodeAlignment.baCenter;

    public int Set_Password(int password) {
        this.password = password;
        return 0;
    }

    public int Set_ConnectionURI(String connectionUri) {
        this.connectionUri = connectionUri;
        return 0;
    }

    /**
     * Any non-empty URI counts as connected without contacting a device, while the real driver
     * fails when no register answers at that address.
     */
    public int Connect() {
        connected = connectionUri != null && !connectionUri.isEmpty();
        return result(connected ? 0 : ERROR_NO_CONNECTION);
    }

    public int Disconnect() {
        connected = false;
        return 0;
    }

    public int GetShortECRStatus() {
        return result(connected ? 0 : ERROR_NO_CONNECTION);
    }

    /**
     * Stays 0 until a cancel sets 2, since no status call here reads a mode, unlike the real
     * driver, whose status requests update it.
     */
    public int Get_ECRMode() {
        return ecrMode;
    }

    /**
     * Leaves mode 8 (open document).
     */
    public int CancelCheck() {
        ecrMode = 2;
        return result(connected ? 0 : ERROR_NO_CONNECTION);
    }

    public int FNCancelDocument() {
        ecrMode = 2;
        return result(connected ? 0 : ERROR_NO_CONNECTION);
    }

    public String Get_UDescription() {
        return "ШТРИХ-М-01Ф";
    }

    public int ReadLastErrorDescription() {
        errorDescription = lastResult == 0 ? "Ошибок нет" : "Нет связи";
        return 0;
    }

    public String Get_ErrorDescription() {
        return errorDescription;
    }

    public int Set_StringForPrinting(String text) {
        stringForPrinting = text;
        return 0;
    }

    public int PrintStringWithFont() {
        return print(stringForPrinting);
    }

    public int PrintString() {
        return print(stringForPrinting);
    }

    public int Set_BarcodeType(int type) {
        barcodeType = type;
        return 0;
    }

    public int Set_BarcodeHex(String hex) {
        barcodeHex = hex;
        return 0;
    }

    public int Set_BarcodeDataLength(int length) {
        barcodeDataLength = length;
        return 0;
    }

    public int Set_BarcodeParameter1(int value) {
        barcodeParameter1 = value;
        return 0;
    }

    public int Set_BarcodeParameter3(int value) {
        barcodeParameter3 = value;
        return 0;
    }

    public int Set_BarcodeParameter5(int value) {
        barcodeParameter5 = value;
        return 0;
    }

    public int Set_BarcodeAlignment(TBarcodeAlignment alignment) {
        barcodeAlignment = alignment;
        return 0;
    }

    /**
     * Prints the barcode as its decoded text, from the space-separated hex set before.
     */
    public int LoadAndPrint2DBarcode() {
        // Only the hex and the alignment are used, and only as log text; the real driver prints an
        // actual 2D barcode of the type that was set.
        StringBuilder text = new StringBuilder();
        for (String hexByte : barcodeHex.trim().split("\\s+")) {
            if (!hexByte.isEmpty()) {
                text.append((char) Integer.parseInt(hexByte, 16));
            }
        }
        return print("[QR " + barcodeAlignment + "] " + text);
    }

    public int Set_DelayedPrint(boolean delayedPrint) {
        this.delayedPrint = delayedPrint;
        if (!delayedPrint) {
            flushBuffer();
        }
        return 0;
    }

    public int WaitForPrinting() {
        return result(connected ? 0 : ERROR_NO_CONNECTION);
    }

    public int Set_CutType(boolean fullCut) {
        this.fullCut = fullCut;
        return 0;
    }

    public int CutCheck() {
        flushBuffer();
        return print(fullCut ? "--- full cut ---" : "--- partial cut ---");
    }

    private int print(String text) {
        if (!connected) {
            return result(ERROR_NO_CONNECTION);
        }
        buffer.append(text).append('\n');
        if (!delayedPrint) {
            flushBuffer();
        }
        return result(0);
    }

    private void flushBuffer() {
        if (buffer.length() > 0) {
            Log.i(TAG, buffer.toString());
            buffer.setLength(0);
        }
    }

    private int result(int code) {
        lastResult = code;
        return code;
    }
}
