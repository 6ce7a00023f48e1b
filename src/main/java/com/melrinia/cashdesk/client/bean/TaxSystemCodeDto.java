package com.melrinia.cashdesk.client.bean;

/**
 * Tax systems as exchanged with the servers; the codes are those of the app's tax system codes.
 */
public enum TaxSystemCodeDto implements EnumCodeDescription {

    COMMON(0, "ОСН"),
    SIMPLIFIED(1, "УСН доход"),
    SIMPLIFIED_WITH_EXPENSE(2, "УСН доход-расход"),
    ENVD(3, "ЕНВД"),
    COMMON_AGRICULTURAL(4, "ЕСН"),
    PATENT(5, "ПСН");

    private int code;
    private String description;

    TaxSystemCodeDto(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * An unknown code gives null.
     */
    public static TaxSystemCodeDto fromCode(int code) {
        return EnumUtils.fromCode(code, values());
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
