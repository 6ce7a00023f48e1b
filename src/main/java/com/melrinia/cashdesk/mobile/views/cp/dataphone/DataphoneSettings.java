/*
 * Holds one card terminal's connection settings and maps them to and from JSON through JsonUtils.
 * parse builds an instance from a JSON string, and toJson writes the current fields back. type
 * holds a DataphoneConnectionType value and transport holds the nested ConnectionType; the
 * remaining fields are plain strings and an enabled flag.
 */
package com.melrinia.cashdesk.mobile.views.cp.dataphone;

import app.resources.StringIds;

import json.JsonUtils;

public class DataphoneSettings {

    /**
     * Each constant carries a string resource id from StringIds, which serves as its description
     * and as the lookup key for fromDescription.
     */
    public enum ConnectionType {
        BLUETOOTH(StringIds.bluetooth);

        int description;

        ConnectionType(int description) {
            this.description = description;
        }

        /**
         * Linear scan over values() that compares resource ids.
         * fromDescription(StringIds.bluetooth) returns BLUETOOTH, and any id with no match returns
         * null, so callers must check the result for null.
         */
        public static ConnectionType fromDescription(int description) {
            ConnectionType[] types = values();
            for (ConnectionType type : types) {
                if (type.getDescription() == description) {
                    return type;
                }
            }
            return null;
        }

        public int getDescription() {
            return description;
        }
    }

    private ConnectionType transport;
    private String address;
    private String login;
    private String token;
    /**
     * One of the DataphoneConnectionType constants, or null if it was never set.
     */
    private DataphoneConnectionType type;
    private String model;
    private String serialNumber;
    /**
     * A primitive field, so it is false until it is set.
     */
    private boolean enabled;

    /**
     * Reads an instance from the JSON text s through JsonUtils; toJson is the reverse direction.
     */
    public static DataphoneSettings parse(String s) {
        return JsonUtils.fromJson(s, DataphoneSettings.class);
    }


    public ConnectionType getTransport() {
        return transport;
    }

    public String getAddress() {
        return address;
    }

    public String getLogin() {
        return login;
    }

    public String getToken() {
        return token;
    }

    public DataphoneConnectionType getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTransport(ConnectionType transport) {
        this.transport = transport;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(DataphoneConnectionType type) {
        this.type = type;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
