package com.melrinia.cashdesk.mobile.enums;

import java.util.ArrayList;
import java.util.List;

import model.Described;

/**
 * Basis of a correction receipt: made on the taxpayer's own initiative (code 0) or by order of
 * the tax authority (code 1). description is the label shown in lists and matched by
 * fromDescription.
 */
public enum CorrectionReason implements Described {

    SELF("Самостоятельно", 0),
    BY_PRECEPT("По предписанию", 1);

    private String description;

    private int value;

    CorrectionReason(String description, int value) {
        this.description = description;
        this.value = value;
    }

    /**
     * The text must match a label exactly; otherwise null.
     */
    public static CorrectionReason fromDescription(String description) {
        for (CorrectionReason item : values()) {
            if (item.getDescription().equals(description))
                return item;
        }
        return null;
    }

    /**
     * Labels in declaration order.
     */
    public static List<String> getDescriptionList() {
        List<String> res = new ArrayList<>();
        for (CorrectionReason item : values()) {
            res.add(item.getDescription());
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
