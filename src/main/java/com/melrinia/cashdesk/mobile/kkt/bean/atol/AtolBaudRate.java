/*
 * The same eight serial speeds as BaudRate, kept as a separate type. Each code string doubles as
 * the description, and findByCode passes its argument with all constants to CodeLookup.find and
 * casts the match.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.atol;

import model.Described;

import codes.Coded;
import codes.CodeLookup;

public enum AtolBaudRate implements Coded, Described {

    RATE_1200("1200"),
    RATE_2400("2400"),
    RATE_4800("4800"),
    RATE_9600("9600"),
    RATE_19200("19200"),
    RATE_38400("38400"),
    RATE_57600("57600"),
    RATE_115200("115200");

    private String code;

    /**
     * The code is the speed as decimal text, e.g. "115200".
     */
    AtolBaudRate(String code) {
        this.code = code;
    }

    public static AtolBaudRate findByCode(String code) {
        return (AtolBaudRate) CodeLookup.find(values(), code);
    }

    @Override
    public String getDescription() {
        return code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
