/*
 * Holds the stored printer configuration, filled from JSON by PrinterFactory. The printer type
 * chooses the implementation class, and the connection type chooses the transport. The Bluetooth
 * and Shtrih printers read modelName as the device address or URI host.
 */
package app.printer;

import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;
import com.melrinia.cashdesk.mobile.printer.PrinterType;

public class PrinterSettings {

    private ConnectionType connectionType;
    private String connectionAddress, modelName;
    private PrinterType printerType;

    /**
     * Leaves every field null until the setters or JSON parsing fill them.
     */
    public PrinterSettings() {
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getConnectionAddress() {
        return connectionAddress;
    }

    public String getModelName() {
        return modelName;
    }

    public PrinterType getPrinterType() {
        return printerType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setConnectionAddress(String connectionAddress) {
        this.connectionAddress = connectionAddress;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setPrinterType(PrinterType printerType) {
        this.printerType = printerType;
    }
}
