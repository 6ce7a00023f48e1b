package app.printer;

import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;

/**
 * Built-in printer of MSPOS terminals (Sunmi hardware). The terminal exposes it as a paired
 * Bluetooth printer at a fixed address, which takes the same command stream as BluetoothPrinter.
 */
public class MsposPrinter extends BluetoothPrinter {

    private static final String INNER_PRINTER_ADDRESS = "00:11:22:33:44:55";

    public MsposPrinter() {
        super(innerPrinterSettings());
    }

    private static PrinterSettings innerPrinterSettings() {
        PrinterSettings settings = new PrinterSettings();
        settings.setConnectionType(ConnectionType.BLUETOOTH);
        settings.setModelName(INNER_PRINTER_ADDRESS);
        return settings;
    }
}
