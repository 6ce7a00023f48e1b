package com.melrinia.cashdesk.hardware.atol;

/**
 * Fiscal tags the app writes through an ATOL register: the tag number in the fiscal document
 * format and the encoding of its value.
 */
public enum AtolFnTag {

    CASHIER(1021, AtolFnTagType.STRING),
    CASHIER_INN(1203, AtolFnTagType.STRING),
    VAT_SYSTEM(1055, AtolFnTagType.BYTE);

    private int code;

    private AtolFnTagType type;

    AtolFnTag(int code, AtolFnTagType type) {
        this.code = code;
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public AtolFnTagType getType() {
        return type;
    }
}
