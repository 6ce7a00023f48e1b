/*
 * Maps the USB, Bluetooth and socket connection types to codes and descriptions. Its lookups go
 * through EnumUtils, which throws IllegalArgumentException naming the connection type when nothing
 * matches.
 */
package com.melrinia.cashdesk.client.bean;

public enum KkmConnectionTypeDto implements EnumCodeDescription {
    USB(0, "Usb"),
    BLUETOOTH(1, "Bluetooth"),
    SOCKET(2, "Socket");

    private static final String ERR_MSG_TYPE = "типа подключения ККТ";

    private final int code;
    private final String description;

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    KkmConnectionTypeDto(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static KkmConnectionTypeDto fromCode(int code) {
        // Code 2 gives SOCKET, and code 3 throws.
        return EnumUtils.fromCode(code, values(), ERR_MSG_TYPE);
    }

    public static KkmConnectionTypeDto fromDescription(String description) {
        // Matching ignores case, so "usb" gives USB. A null description throws, since no constant
        // has a null description.
        return EnumUtils.fromDescription(description, values(), ERR_MSG_TYPE, null, false);
    }
}
