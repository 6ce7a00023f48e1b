package com.melrinia.cashdesk.client.bean.fiscal_processing;

import com.melrinia.cashdesk.client.bean.EnumCode;
import com.melrinia.cashdesk.client.bean.EnumUtils;

/**
 * VAT rate of a receipt line by the processing service's code; the 1xx rates are the calculated
 * ones (e.g. 20/120).
 */
public enum Vat implements EnumCode {

    VAT20(1),
    VAT10(2),
    VAT120(3),
    VAT110(4),
    VAT0(5),
    NONE(6),
    VAT5(7),
    VAT7(8),
    VAT105(9),
    VAT107(10),
    VAT22(11),
    VAT122(12);

    private int code;

    Vat(int code) {
        this.code = code;
    }

    /**
     * A null or unknown code gives null.
     */
    public static Vat fromCode(Integer code) {
        return EnumUtils.fromCode(code, values());
    }

    @Override
    public int getCode() {
        return code;
    }
}
