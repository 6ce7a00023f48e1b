package com.melrinia.cashdesk.mobile.enums;

/**
 * Periods offered by the KKT operations report. The presets fix the dates themselves;
 * SELECT_PERIOD lets the user pick both dates.
 */
public enum DateIntervalType {
    TODAY,
    YESTERDAY,
    WEEK,
    MONTH,
    SELECT_PERIOD
}
