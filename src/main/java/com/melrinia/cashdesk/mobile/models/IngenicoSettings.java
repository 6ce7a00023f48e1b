/*
 * Holds Ingenico terminal settings, which are a connection type plus the terminal's address and
 * name. It converts them to and from JSON through JsonUtils: fromJson creates a fresh instance and
 * toJson writes this one.
 */
package com.melrinia.cashdesk.mobile.models;

import com.melrinia.cashdesk.mobile.views.cp.ingenico.IngenicoConnectionType;

import json.JsonUtils;

/**
 * Описание настроек Ingenico
 */
public class IngenicoSettings {

    /**
     * These fields start null until a setter runs or fromJson supplies them, so callers should
     * expect null for any setting that was never saved.
     */
    private IngenicoConnectionType connectionType;
    private String terminalAddress;
    private String terminalName;

    public static IngenicoSettings fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, IngenicoSettings.class);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public IngenicoConnectionType getConnectionType() {
        return connectionType;
    }

    public String getTerminalAddress() {
        return terminalAddress;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setConnectionType(IngenicoConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setTerminalAddress(String terminalAddress) {
        this.terminalAddress = terminalAddress;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }
}
