package com.melrinia.cashdesk.mobile.kkt.bean;

/**
 * Shift state reported by a fiscal register: whether the shift is open, its number and the number
 * of the last document.
 */
public class ShiftState {

    private boolean open;

    private long shiftNumber;

    private long documentNumber;

    public ShiftState(boolean open, long shiftNumber, long documentNumber) {
        this.open = open;
        this.shiftNumber = shiftNumber;
        this.documentNumber = documentNumber;
    }

    public boolean isOpen() {
        return open;
    }
}
