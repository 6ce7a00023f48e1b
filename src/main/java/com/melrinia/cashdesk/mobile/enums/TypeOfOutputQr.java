package com.melrinia.cashdesk.mobile.enums;

/**
 * Choices for the receipt QR shown after a sale. value is the string code "1"–"3" kept in the
 * preference; name is the label shown.
 */
public enum TypeOfOutputQr {

    NOT_SHOW("Не показывать", "1"),
    SHOW_FISCAL_QR("QR-код чека", "2"),
    SHOW_LINK("Ссылка на чек", "3");

    private String value;

    private String name;

    private TypeOfOutputQr(String name, String value) {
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
