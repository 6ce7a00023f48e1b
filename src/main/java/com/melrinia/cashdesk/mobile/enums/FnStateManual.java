package com.melrinia.cashdesk.mobile.enums;

/**
 * Life phase of the fiscal drive (FN) as reported by the MSPOS fiscal core.
 */
public enum FnStateManual {

    FN_NOT_INSTALLED(0),
    READY_TO_FISCALIZATION(1),
    FISCAL_MODE(3);

    private int value;

    FnStateManual(int value) {
        this.value = value;
    }

    /**
     * A state the core reports but that is not listed here gives null.
     */
    public static FnStateManual fromValue(int value) {
        for (FnStateManual item : values()) {
            if (item.value == value)
                return item;
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
