/*
 * Enumerates the payment subject of a receipt line. Each constant pairs a Russian description with
 * a numeric code from 1 to 18, and fromCode maps a code back to its constant.
 */
package com.melrinia.cashdesk.mobile.models;

// Признак предмета расчета
public enum PaymentSubject {
    /**
     * The codes are unique and run from 1 to 18 without gaps, so each code maps to exactly one
     * constant.
     */
    PRODUCT("Товар",                       1),
    EXCISABLE_PRODUCT("Подакцизный товар", 2),
    JOB("Работа",                          3),
    SERVICE("Услуга",                      4),
    GAMBLING_RATE("Ставка азартной игры",  5),
    GAMBLING_WIN("Выигрыш азартной игры",  6),
    LOTTERY_TICKET("Лотерейный билет",     7),
    LOTTERY_WIN("Выигрыш лотереи",         8),
    PROVISION_RID("Предоставление РИД",    9),
    PAYMENT("Платеж",                      10),
    AGENCY("Агентское вознаграждение",     11),
    COMPOUND_SUBJECT("Составной предмет расчета", 12),
    OTHER_SUBJECT("Иной предмет расчета", 13),
    SUBJECT_14("Передача имущественных прав", 14),
    SUBJECT_15("Внереализационный доход", 15),
    SUBJECT_16("Расходы, уменьшающие сумму налога", 16),
    SUBJECT_17("Торговый сбор", 17),
    SUBJECT_18("Курортный сбор", 18);

    private final String description;
    private final int code;

    PaymentSubject(String description, int code) {
        this.description = description;
        this.code = code;
    }

    /**
     * Finds the constant by a linear scan comparing codes; for example, fromCode(7) returns
     * LOTTERY_TICKET. A null argument throws NullPointerException when it is unboxed, and a code
     * outside 1 to 18 reaches the RuntimeException.
     */
    public static PaymentSubject fromCode(Integer code) {
        for (PaymentSubject paymentSubject: PaymentSubject.values()) {
            if (paymentSubject.code == code) {
                return paymentSubject;
            }
        }
        throw new RuntimeException("Неизвестный код");
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
