package com.melrinia.cashdesk.client.bean.fiscal_processing;

import com.melrinia.cashdesk.client.bean.EnumCode;
import com.melrinia.cashdesk.client.bean.EnumUtils;

/**
 * Calculation method of a receipt line (FN tag 1214), by its code in the fiscal document format.
 */
public enum CalculationMethod implements EnumCode {

    PREPAYMENT_FULL(1),
    PREPAYMENT(2),
    ADVANCE(3),
    FULL_PAYMENT(4),
    PARTIAL_PAYMENT_AND_CREDIT(5),
    CREDIT(6),
    CREDIT_PAYMENT(7);

    private int code;

    CalculationMethod(int code) {
        this.code = code;
    }

    /**
     * A null or unknown code gives null.
     */
    public static CalculationMethod fromCode(Integer code) {
        return EnumUtils.fromCode(code, values());
    }

    @Override
    public int getCode() {
        return code;
    }
}
