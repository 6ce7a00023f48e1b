package com.melrinia.cashdesk.mobile.enums;

/**
 * Which bank environment a payment system talks to: the test one (DEBUG) or the production one
 * (RELEASE). Stored in the settings JSON by constant name.
 */
public enum BuildType {
    DEBUG("Тестовая среда"),
    RELEASE("Рабочая среда");

    private final String description;

    BuildType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
