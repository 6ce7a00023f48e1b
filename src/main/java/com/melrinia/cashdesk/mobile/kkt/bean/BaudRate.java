/*
 * Serial speeds from 1200 to 115200 baud, where each code string is also the description.
 * findByCode passes its argument with all constants to CodeLookup.find and casts the match.
 */
package com.melrinia.cashdesk.mobile.kkt.bean;

import model.Described;

import codes.Coded;
import codes.CodeLookup;

public enum BaudRate implements Coded, Described {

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
     * The code is the decimal speed as text, e.g. RATE_9600 holds "9600".
     */
    BaudRate(String code) {
        this.code = code;
    }

    public static BaudRate findByCode(String code) {
        return (BaudRate) CodeLookup.find(values(), code);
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
