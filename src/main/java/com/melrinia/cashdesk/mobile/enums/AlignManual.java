package com.melrinia.cashdesk.mobile.enums;

/**
 * Line alignment codes of the MSPOS fiscal core, as passed to PrintLine.
 */
public enum AlignManual {

    LEFT(0);

    private int value;

    AlignManual(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
