/*
 * Lists manual correction reasons, each with display text and a numeric code from 0 to 4, and
 * converts between the two. fromCode and fromDescription scan the constants and return null when
 * nothing matches. getDescriptionList gives the texts in declaration order, so a picked text maps
 * back through fromDescription.
 */
package com.melrinia.cashdesk.mobile.enums;

import java.util.ArrayList;
import java.util.List;

import model.Described;

public enum CorrRegReasonManual implements Described {

    REGISTER("Нет причины", 0),
    CHANGE_FN("Замена ФН", 1),
    CHANGE_OFD("Смена ОФД", 2),
    CHANGE_USER_ATTR("Смена реквизитов пользователя", 3),
    CHANGE_KKT_SETTINGS("Смена настроек ккт", 4);


    private String description;

    private int value;

    private CorrRegReasonManual(String description, int value) {
        this.description = description;
        this.value = value;
    }

    /**
     * Linear scan over the five constants; an unknown code such as 7 falls through to null, so
     * callers must check.
     */
    public static CorrRegReasonManual fromCode(int code) {
        CorrRegReasonManual[] values = CorrRegReasonManual.values();
        for (CorrRegReasonManual item : values) {
            if (item.getValue() == code)
                return item;
        }
        return null;
    }

    public static CorrRegReasonManual fromDescription(String method) {
        CorrRegReasonManual[] values = CorrRegReasonManual.values();
        for (CorrRegReasonManual item : values) {
            // The match is exact and case-sensitive; a null argument never matches and yields
            // null.
            if (item.getDescription().equals(method))
                return item;
        }
        return null;
    }

    public static List<String> getDescriptionList() {
        List<String> res = new ArrayList<>();
        for (CorrRegReasonManual type : CorrRegReasonManual.values()) {
            res.add(type.getDescription());
        }
        return res;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public int getValue() {
        return value;
    }


}
