/*
 * Channel kinds with a code and display text, starting with NONE. EOT is the only constant whose
 * code differs from its own name; its code is "EthernetOverTransport". findByCode passes its
 * argument with all constants to CodeLookup.find and casts the match.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.atol;

import model.Described;

import codes.Coded;
import codes.CodeLookup;

public enum AtolOfdConnectionType implements Described, Coded {
    NONE("NONE", "Нет"),
    USB("USB", "USB"),
    BLUETOOTH("BLUETOOTH", "Bluetooth"),
    EOT("EthernetOverTransport", "EthernetOverTransport"),
    PROTO("PROTO", "PROTO");

    private String code;
    private String description;


    /**
     * The code comes first, then the display text.
     */
    AtolOfdConnectionType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public static AtolOfdConnectionType findByCode(String code) {
        return (AtolOfdConnectionType) CodeLookup.find(values(), code);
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
