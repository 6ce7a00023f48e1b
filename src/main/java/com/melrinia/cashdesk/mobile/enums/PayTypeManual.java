package com.melrinia.cashdesk.mobile.enums;

/**
 * Payment codes of the MSPOS fiscal core, as passed to PrintRecItemPay.
 */
public enum PayTypeManual {

    CASH(0);

    private int value;

    PayTypeManual(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
