/*
 * Protocol choices coded as the strings "0", "1" and "2", with DEFAULT on "0", each paired with
 * display text. findByCode passes its argument with all constants to CodeLookup.find and casts the
 * match.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.atol;

import model.Described;

import codes.Coded;
import codes.CodeLookup;

public enum AtolProtocolType implements Described, Coded {

    DEFAULT("0", "По умолчанию"),
    ATOL_2("1", "АТОЛ 2"),
    ATOL_3("2", "АТОЛ 3");

    private String code;
    private String description;


    AtolProtocolType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public static AtolProtocolType findByCode(String code) {
        return (AtolProtocolType) CodeLookup.find(values(), code);
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }

}
