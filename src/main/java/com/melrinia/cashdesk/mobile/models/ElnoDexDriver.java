package com.melrinia.cashdesk.mobile.models;

import model.Described;

/**
 * The two ways a SkyPos pay system is driven: MULTIPOS talks to an external terminal through the
 * multipos driver, SMART_SKY hands the payment to the SmartSky acquiring application on the same
 * device.
 */
public enum ElnoDexDriver implements Described {

    MULTIPOS("MultiPOS"),
    SMART_SKY("SmartSky");

    private final String description;

    ElnoDexDriver(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
