/*
 * Two print-scope options, TICKET and TAXOMETER_AND_TICKET, each pairing a display name with a
 * string code "1" or "2"; the constructor takes the name first.
 */
package com.melrinia.cashdesk.mobile.enums;

public enum TypeOfPrintTransportName {

    TICKET("Только в Билетах", "1"),
    TAXOMETER_AND_TICKET("В Билетах и Таксометре", "2");

    private String value;

    private String name;

    private TypeOfPrintTransportName(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
