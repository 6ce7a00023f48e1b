/*
 * Lists the kinds of card-payment connection offered, each with the display text returned through
 * Described.getDescription.
 */
package com.melrinia.cashdesk.mobile.views.cp.dataphone;

import model.Described;

public enum DataphoneConnectionType implements Described {

    AIDL("Платежное ядро (РНКБ)"),
    AIDL_VTB("Платежное ядро (ВТБ)"),
    AIDL_GPB("Платежное ядро (ГазПромБанк)"),
    AIDL_ALPHA("Платежное ядро (Альфа-Банк)"),
    BLUE_PAD_50("mPos BluePad-50")

    ;

    private String description;

    /**
     * The description is fixed per constant and is only read through getDescription.
     */
    DataphoneConnectionType(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
