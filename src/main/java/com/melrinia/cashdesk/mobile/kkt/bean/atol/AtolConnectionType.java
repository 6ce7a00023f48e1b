/*
 * Connection kinds with a separate code and display text. TCP_IP has the code "TCPIP" shown as
 * "TCP/IP", and UART has the code "TTY" shown as "UART". findByCode passes its argument with all
 * constants to CodeLookup.find and casts the match.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.atol;

import model.Described;

import codes.Coded;
import codes.CodeLookup;

public enum AtolConnectionType implements Described, Coded {

    USB("USB", "USB"),
    BLUETOOTH("BLUETOOTH", "Bluetooth"),
    TCP_IP("TCPIP", "TCP/IP"),
    UART("TTY", "UART");

    private String code;
    private String description;


    AtolConnectionType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public static AtolConnectionType findByCode(String code) {
        return (AtolConnectionType) CodeLookup.find(values(), code);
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
