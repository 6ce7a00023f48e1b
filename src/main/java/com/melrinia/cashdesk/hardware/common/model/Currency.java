package com.melrinia.cashdesk.hardware.common.model;

/**
 * Currencies accepted by the payment protocols. code is the ISO 4217 numeric code sent to banks.
 */
public enum Currency {
    RUB("643");

    private final String code;

    Currency(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
