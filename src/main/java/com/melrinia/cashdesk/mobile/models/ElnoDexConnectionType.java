package com.melrinia.cashdesk.mobile.models;

import model.Described;

/**
 * How a MultiPOS terminal is attached to the device. The description is the label shown in the
 * settings selector.
 */
public enum ElnoDexConnectionType implements Described {

    USB("USB"),
    BLUETOOTH("Bluetooth");

    private final String description;

    ElnoDexConnectionType(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
