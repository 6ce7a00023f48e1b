/*
 * Receipt printing choices, each pairing a display name with a string code "1" to "3" that
 * getValue returns; the constructor takes the name first.
 */
package com.melrinia.cashdesk.mobile.enums;

public enum TypeOfPrintReceipt {

    NOT_PRINT("Не печатать", "1"),
    CASH_RECEIPT("Кассовый чек", "2"),
    TICKET_WITH_LINK("Билет с ссылкой", "3");

    private String value;

    private String name;

    private TypeOfPrintReceipt(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
