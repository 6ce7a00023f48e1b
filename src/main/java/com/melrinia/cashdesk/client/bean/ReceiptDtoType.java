package com.melrinia.cashdesk.client.bean;

/**
 * Receipt types as exchanged with the servers; the codes are those of the app's receipt types.
 */
public enum ReceiptDtoType implements EnumCodeDescription {

    SALE(0, "Приход"),
    SALE_RETURN(1, "Возврат прихода"),
    PURCHASE(2, "Расход"),
    PURCHASE_RETURN(3, "Возврат расхода");

    private int code;
    private String description;

    ReceiptDtoType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * An unknown code gives null.
     */
    public static ReceiptDtoType fromCode(int code) {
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
