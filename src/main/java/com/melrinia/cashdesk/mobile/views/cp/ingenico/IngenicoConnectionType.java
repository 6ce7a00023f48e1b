/*
 * Maps connection types to display text through Described; the only constant keeps its label,
 * which getDescription returns unchanged.
 */
package com.melrinia.cashdesk.mobile.views.cp.ingenico;

import model.Described;

public enum IngenicoConnectionType implements Described {

    AAR("Платежное ядро");

    private String description;

    IngenicoConnectionType(final String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
