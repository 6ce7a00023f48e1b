package com.melrinia.cashdesk.mobile.models;

import json.JsonUtils;

/**
 * Settings of an Azur terminal reached over TCP: its host and port. Round-tripped as JSON through
 * JsonUtils.
 */
public class AzurPosSettings {

    private String host;
    private int port;

    public static AzurPosSettings fromJson(String json) {
        return JsonUtils.fromJson(json, AzurPosSettings.class);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
