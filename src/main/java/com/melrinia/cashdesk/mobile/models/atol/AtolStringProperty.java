package com.melrinia.cashdesk.mobile.models.atol;

/**
 * A text programming parameter of an ATOL register, read from the AtolStringParams.json asset:
 * its number, a label, the allowed length and, for formatted values, a regular expression the
 * whole value must match.
 */
public class AtolStringProperty {

    private int number;

    private String description;

    private int min;

    private int max;

    private String regex;

    public int getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public String getRegex() {
        return regex;
    }
}
