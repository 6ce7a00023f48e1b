/*
 * Three link kinds, USB, BLUETOOTH and SOCKET, each exposing a display label through
 * getDescription; there is no code lookup.
 */
package com.melrinia.cashdesk.mobile.kkt.bean;

import model.Described;

public enum ConnectionType implements Described {

    USB("USB"),
    BLUETOOTH("Bluetooth"),
    SOCKET("SOCKET");

    private String description;

    ConnectionType(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
