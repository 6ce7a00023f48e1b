/*
 * Builds the Printer that matches the settings saved as JSON in preferences. It returns null when
 * no settings are stored or the printer type matches no branch. Constructors that connect at once
 * (Shtrih, Bluetooth) can throw from here.
 */
package app.printer;

import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.printer.PrinterType;

import json.JsonUtils;

public abstract class PrinterFactory {

    public static Printer createPrinter() {

        // A missing or unparsable preference yields null settings, and then no printer.
        PrinterSettings settings = JsonUtils.fromJson(PreferenceAccessor.getString(StringPref.PRINTER_SETTINGS), PrinterSettings.class);
        if (settings == null) {
            return null;
        }

        if (settings.getPrinterType() == PrinterType.SHTRICH) {
            return new ShtrihPrinter(settings);
        } else if (settings.getPrinterType() == PrinterType.XPRINTER) {
            // The XPRINTER type is served by the Bluetooth socket implementation.
            return new BluetoothPrinter(settings);
        } else if (settings.getPrinterType() == PrinterType.SALUT) {
            // These printer types are built without the settings.
            return new SalutPrinter();
        } else if (settings.getPrinterType() == PrinterType.BELNERIX) {
            return new BelnerixPrinter();
        } else if (settings.getPrinterType() == PrinterType.MSPOS) {
            return new MsposPrinter();
        } else if (settings.getPrinterType() == PrinterType.MERCURIUS_SMARTPOS_POS) {
            return new MercuriusPrinter();
        } else if (settings.getPrinterType() == PrinterType.GPRINTER) {
            return new GPrinter(settings);
        }

        return null;
    }
}
