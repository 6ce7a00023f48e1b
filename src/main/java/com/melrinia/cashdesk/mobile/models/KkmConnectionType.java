/*
 * Lists the ways a cash register can be connected (USB, Bluetooth or socket), each paired with a
 * numeric code and a display text.
 */
package com.melrinia.cashdesk.mobile.models;

/**
 * Возможные типы подключения ккм
 */
public enum KkmConnectionType {

    USB(0, "Usb"),
    BLUETOOTH(1, "Bluetooth"),
    SOCKET(2, "Socket");

    private final int code;
    private final String description;

    KkmConnectionType(int code, String description) {
        this.code = code;
        this.description = description;
    }
    private static final String ERR_MSG_TYPE = "типа подключения ККТ";

}
