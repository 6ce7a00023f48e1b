package com.melrinia.cashdesk.mobile.models;

import json.JsonUtils;

/**
 * Settings of a PayMe card reader: account login and password, the integration token and app
 * name given by PayMe, and the Bluetooth name of the reader. Round-tripped as JSON through
 * JsonUtils.
 */
public class PayMeSettings {

    private String login;
    private String password;
    private String token;
    private String appName;
    private String device;

    public static PayMeSettings fromJson(String json) {
        return JsonUtils.fromJson(json, PayMeSettings.class);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getAppName() {
        return appName;
    }

    public String getDevice() {
        return device;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
