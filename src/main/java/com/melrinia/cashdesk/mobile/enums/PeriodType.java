/*
 * Report period choices, each with a display name and a string code from "1" to "5".
 * getTimeInterval turns a choice into an interval taken from DateUtils, and getName and
 * getDescription both return the same display name.
 */
package com.melrinia.cashdesk.mobile.enums;

import model.Described;

import app.util.AmountPair;
import app.util.DateUtils;

public enum PeriodType implements Described{

    PERIOD("За период", "1"),
    TODAY("Сегодня", "2"),
    YESTERDAY("Вчера", "3"),
    WEEK("Неделя", "4"),
    MONTH("Месяц", "5");

    private String value;

    private String name;

    private PeriodType(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public AmountPair getTimeInterval() {
        switch (this) {
            case TODAY:
                return DateUtils.todayInterval();
            case YESTERDAY:
                return DateUtils.yesterdayInterval();
            case WEEK:
                return DateUtils.weekInterval();
            case MONTH:
                return DateUtils.monthInterval();
            // PERIOD lands here and yields null, so callers must get its bounds some other way.
            default:
                return null;
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
