package com.melrinia.cashdesk.mobile.models.atol;

import java.util.Map;

/**
 * A numeric programming parameter of an ATOL register, read from the AtolNumParams.json asset:
 * its number, a label, and either the allowed range or a map of the allowed values to their
 * labels.
 */
public class AtolNumProperty {

    private int number;

    private String description;

    private long min;

    private long max;

    private Map<Integer, String> map;

    public int getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public Map<Integer, String> getMap() {
        return map;
    }
}
