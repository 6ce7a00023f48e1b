/*
 * Names the configurable limits and options of an organization, each with a Russian description
 * for display, and resolves a name string back to a constant.
 */
package com.melrinia.cashdesk.mobile.models;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Список параметров касс
 */
public enum OrganizationPropertyName {
    // Лимит на сумму чека
    RECEIPT_PRICE_LIMIT("Лимит на сумму чека"),

    // Лимит на выручку
    TOTAL_PRICE_LIMIT("Лимит на выручку"),

    REQUEST_ROUTE_SHEET("Запрашивать фото путевого листа водителя");

    private final String description;

    OrganizationPropertyName(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Matches on the constant's name, not its description. "TOTAL_PRICE_LIMIT" returns
     * TOTAL_PRICE_LIMIT, while the description text returns null, as does blank or unknown input.
     */
    public static OrganizationPropertyName fromName(String propertyName) {
        if (StringUtils.isBlank(propertyName))
            return null;
        for (OrganizationPropertyName item : OrganizationPropertyName.values()) {
            if (Objects.equals(item.toString(), propertyName))
                return item;
        }
        return null;
    }
}
