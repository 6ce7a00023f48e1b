/*
 * Holds the settings for a Galtatra terminal, which are a connection type and a terminal id. It
 * turns them to and from a JSON string through JsonUtils: fromJson builds a new instance from the
 * text and toJson writes the current one back. Together the two give a round trip for saving and
 * loading these settings.
 */
package com.melrinia.cashdesk.mobile.models;

import app.resources.ResourceIds;

import json.JsonUtils;

public class GaltatraSettings {

    private ConnectionType connectionType;
    private String terminalId;

    public enum ConnectionType {
        RPC(ResourceIds.galtatraRpcDescription);

        int description;

        ConnectionType(int description) {
            this.description = description;
        }

        public int getDescription() {
            return description;
        }

        /**
         * Does a linear scan over the constants and compares their resource ids. It returns null
         * when none matches, and since RPC is the only constant, only its id gives a non-null
         * result.
         */
        public static ConnectionType fromDescription(int description) {
            for (ConnectionType connectionType : ConnectionType.values()) {
                if (connectionType.getDescription() == description) {
                    return connectionType;
                }
            }
            return null;
        }
    }

    public static GaltatraSettings fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, GaltatraSettings.class);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public static final String CURRENCY_RUB = "643";
}
