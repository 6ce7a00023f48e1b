package com.melrinia.cashdesk.hardware.atol;

import model.Described;

import codes.Coded;
import codes.CodeLookup;

/**
 * ATOL register models. code is the model number the ATOL driver keeps in its "Model" setting,
 * name the model as shown to the user.
 */
public enum AtolModel implements Coded, Described {

    ATOL_11F("67", "АТОЛ 11Ф"),
    ATOL_15F("78", "АТОЛ 15Ф"),
    ATOL_20F("81", "АТОЛ 20Ф"),
    ATOL_22F("63", "АТОЛ 22Ф"),
    ATOL_25F("57", "АТОЛ 25Ф"),
    ATOL_30F("61", "АТОЛ 30Ф"),
    ATOL_50F("80", "АТОЛ 50Ф"),
    ATOL_55F("62", "АТОЛ 55Ф"),
    ATOL_90F("72", "АТОЛ 90Ф"),
    ATOL_91F("82", "АТОЛ 91Ф"),
    ATOL_150F("84", "АТОЛ 150Ф");

    private String code;

    private String name;

    AtolModel(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * An unknown or null model number gives null.
     */
    public static AtolModel findByCode(String code) {
        return (AtolModel) CodeLookup.find(values(), code);
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return name;
    }
}
