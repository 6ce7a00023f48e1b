package com.melrinia.cashdesk.mobile.enums;

import model.Described;

/**
 * Versions of the fiscal document format (FFD) offered at registration.
 */
public enum FfdVersion implements Described {

    V_1_05("1.05");

    private String description;

    FfdVersion(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
