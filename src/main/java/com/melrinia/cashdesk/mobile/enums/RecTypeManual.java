package com.melrinia.cashdesk.mobile.enums;

/**
 * Receipt kinds of the MSPOS fiscal core, as passed to OpenRec: the four settlement kinds, a
 * correction receipt and a non-fiscal document.
 */
public enum RecTypeManual {

    UNFISCAL(0),
    SELL(1),
    SELL_REFUND(2),
    BUY(3),
    BUY_REFUND(4),
    CORRECTION_REC(5);

    private int value;

    RecTypeManual(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
