package com.melrinia.cashdesk.client.bean;

/**
 * Ways a receipt is paid. code is the payment code the registers use, description the payment
 * name under which receipts keep their payment amounts.
 */
public enum PaymentType implements EnumCodeDescription {

    CASH(0, "Наличными"),
    CARD(1, "Безналичными"),
    PREPAYMENT(2, "Предоплатой"),
    POSTPAYMENT(3, "Постоплатой"),
    OTHER(4, "Встречным предоставлением");

    private int code;

    private String description;

    PaymentType(int code, String description) {
        this.code = code;
        this.description = description;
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
