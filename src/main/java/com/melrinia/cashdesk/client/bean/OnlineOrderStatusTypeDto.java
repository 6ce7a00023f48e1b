/*
 * Lists online order statuses from NEW through FINISHED, each with a code and a description. It
 * turns a code or a description back into a status through EnumUtils, which throws
 * IllegalArgumentException naming the order-status type when nothing matches.
 */
package com.melrinia.cashdesk.client.bean;

public enum OnlineOrderStatusTypeDto implements EnumCodeDescription {
    NEW(0, "Новый"),
    ACCEPTED(1, "Подтвержден"),
    DISTRIBUTED(2, "Распределен"),
    ISSUED(3, "Выдан"),
    REFUSED(4, "Отменен"),
    REFUND(5, "Возврат"),
    DELETED(6, "Удален"),
    FINISHED(7, "Завершен");

    /**
     * EnumUtils adds this text to its error message after the fixed prefix.
     */
    private static final String ERR_MSG_PART = "статуса онлайн-заказа";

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

    OnlineOrderStatusTypeDto(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static OnlineOrderStatusTypeDto fromCode(int code) {
        // Code 5 gives REFUND, and code 8 throws because no default is passed.
        return EnumUtils.fromCode(code, values(), ERR_MSG_PART);
    }

    public static OnlineOrderStatusTypeDto fromDescription(String description) {
        // A null description throws, since every status has a non-null description.
        return EnumUtils.fromDescription(description, values(), ERR_MSG_PART, null, false);
    }
}
