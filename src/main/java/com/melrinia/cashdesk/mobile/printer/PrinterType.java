package com.melrinia.cashdesk.mobile.printer;

import model.Described;

/**
 * Receipt printer models. PrinterFactory picks the Printer implementation by this type, and the
 * printer settings screen shows the description.
 */
public enum PrinterType implements Described {

    NONE("Нет"),
    SHTRICH("Штрих-М"),
    XPRINTER("XPrinter"),
    SALUT("Салют"),
    BELNERIX("Belnerix"),
    MSPOS("MSPOS"),
    MERCURIUS_SMARTPOS_POS("Меркурий SmartPOS"),
    GPRINTER("GPrinter");

    private String description;

    PrinterType(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
