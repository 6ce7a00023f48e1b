package com.melrinia.cashdesk.mobile.models;

/**
 * How the amount of a correction receipt was paid. type is the payment name, the same text the
 * drivers use for their payment types; it is also the key saved with the correction screen.
 */
public enum CorrectionPaymentType {

    CASH("Наличными"),
    CARD("Безналичными");

    private String type;

    CorrectionPaymentType(String type) {
        this.type = type;
    }

    /**
     * Null when no constant has this type.
     */
    public static CorrectionPaymentType fromType(String type) {
        for (CorrectionPaymentType item : values()) {
            if (item.type.equals(type))
                return item;
        }
        return null;
    }

    public String getType() {
        return type;
    }
}
