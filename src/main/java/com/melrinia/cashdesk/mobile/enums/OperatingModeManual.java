package com.melrinia.cashdesk.mobile.enums;

import model.Described;

/**
 * Operating modes of a fiscal register (FN tag 1062). code is the bit number in the register's
 * mode mask and value the bit itself, so a mask is the sum of the values.
 */
public enum OperatingModeManual implements Described {

    ENCRYPTION("Шифрование", 0),
    AUTONOMUS("Автономный режим", 1),
    AUTOMATIC("Автоматический режим", 2),
    SERVICE("Применение в сфере услуг", 3),
    BSO_MODE("Режим БСО", 4),
    INTERNET_USING("Применение в Интернет", 5);

    private String description;

    private int code;

    OperatingModeManual(String description, int code) {
        this.description = description;
        this.code = code;
    }

    /**
     * Finds the mode by its bit number; any other number gives null.
     */
    public static OperatingModeManual fromCode(int code) {
        for (OperatingModeManual item : values()) {
            if (item.code == code)
                return item;
        }
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public int getValue() {
        return 1 << code;
    }
}
