/*
 * Lists the tax systems, each with a short label and a fixed code from 0 to 5; fromCode finds the
 * constant for a stored code, and getValueForKkt turns a constant into a one-bit mask.
 */
package com.melrinia.cashdesk.mobile.models;

/**
 * перечисление типов СНО
 */
public enum TaxSystemCode {

    COMMON("ОСН", 0),
    SIMPLIFIED("УСН доход", 1),
    SIMPLIFIED_WITH_EXPENSE("УСН доход-расход", 2),
    ENVD("ЕНВД", 3),
    COMMON_AGRICULTURAL("ЕСН", 4),
    PATENT("ПСН", 5);

    private static final String ERR_MSG_TYPE = "системы налогообложения";

    private final String description;
    private final int code;

    TaxSystemCode(String description, int code) {
        this.description = description;
        this.code = code;
    }

    public static TaxSystemCode fromCode(Integer code) {
        for (TaxSystemCode taxSystemCode : values()) {
            // The Integer argument is unboxed here, so a null code throws NullPointerException,
            // and a code that matches no constant ends in the RuntimeException below.
            if (taxSystemCode.code == code) {
                return taxSystemCode;
            }
        }
        throw new RuntimeException("Неизвестный код СНО");
    }

    /**
     * Метод возвращает код системы в виде битовой маски
     */
    public int getValueForKkt() {
        if (this.code == -1) {
            throw new IllegalArgumentException("Код системы налогообложения не определен");
        }
        // Each code maps to its own bit: SIMPLIFIED_WITH_EXPENSE (2) gives 1 << 2 = 4 and PATENT
        // (5) gives 32, so masks for several systems can be combined with OR.
        return 1 << this.code;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
