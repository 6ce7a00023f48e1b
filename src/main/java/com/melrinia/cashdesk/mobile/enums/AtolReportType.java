package com.melrinia.cashdesk.mobile.enums;

import model.Described;

/**
 * Reports an ATOL register prints. code is the report type passed to the driver; Z closes the
 * shift, the others only print.
 */
public enum AtolReportType implements Described {

    Z(1, "Z-отчёт"),
    X(2, "X-отчёт"),
    DEPARTMENT(7, "Отчёт по секциям"),
    CASHIERS(8, "Отчёт по кассирам"),
    BY_CLOCK(10, "Отчёт по часам"),
    BY_COUNT(11, "Отчёт по количествам");

    private int code;

    private String description;

    AtolReportType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
