/*
 * Maps each line-subject code from 1 to 18 to a constant carrying its Russian description, exposed
 * through getCode and getDescription.
 */
package com.melrinia.cashdesk.client.bean;

/**
 * Subjects of a receipt line (FN tag 1212) as exchanged with the servers; the codes are those of
 * the app's payment subjects.
 */
public enum PaymentSubjectDto implements EnumCodeDescription {

    /**
     * Codes run from 1 to 18 with no gaps, matching declaration order. Lookup goes by code, so a
     * new subject needs a code not used here.
     */
    PRODUCT(1, "Товар"),
    EXCISABLE_PRODUCT(2, "Подакцизный товар"),
    JOB(3, "Работа"),
    SERVICE(4, "Услуга"),
    GAMBLING_RATE(5, "Ставка азартной игры"),
    GAMBLING_WIN(6, "Выигрыш азартной игры"),
    LOTTERY_TICKET(7, "Лотерейный билет"),
    LOTTERY_WIN(8, "Выигрыш лотереи"),
    PROVISION_RID(9, "Предоставление РИД"),
    PAYMENT(10, "Платеж"),
    AGENCY(11, "Агентское вознаграждение"),
    COMPOUND_SUBJECT(12, "Составной предмет расчета"),
    OTHER_SUBJECT(13, "Иной предмет расчета"),
    SUBJECT_14(14, "Передача имущественных прав"),
    SUBJECT_15(15, "Внереализационный доход"),
    SUBJECT_16(16, "Расходы, уменьшающие сумму налога"),
    SUBJECT_17(17, "Торговый сбор"),
    SUBJECT_18(18, "Курортный сбор");

    /**
     * Code and description are set only by the constructor, and nothing here changes them
     * afterwards.
     */
    private int code;
    private String description;

    PaymentSubjectDto(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * An unknown code gives null.
     */
    public static PaymentSubjectDto fromCode(int code) {
        // values() makes a fresh array of every constant in declaration order on each call, and
        // this passes it to the shared helper.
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
