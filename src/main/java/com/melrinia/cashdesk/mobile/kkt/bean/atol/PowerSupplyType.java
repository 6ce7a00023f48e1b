package com.melrinia.cashdesk.mobile.kkt.bean.atol;

import model.Described;

/**
 * Power source an ATOL register reports in its power register.
 */
public enum PowerSupplyType implements Described {

    EXTERNAL(0, "Внешний блок питания"),
    BATTERY(1, "Аккумулятор"),
    USB(2, "USB");

    private int type;

    private String description;

    PowerSupplyType(int type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * An unknown state gives null.
     */
    public static PowerSupplyType getByType(int type) {
        for (PowerSupplyType item : values()) {
            if (item.type == type)
                return item;
        }
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
