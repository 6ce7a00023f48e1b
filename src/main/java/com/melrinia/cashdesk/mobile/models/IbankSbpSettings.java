package com.melrinia.cashdesk.mobile.models;

import json.JsonUtils;

/**
 * Settings of the iBank SBP module: access token, device id, account, the chosen bank's name and
 * the service address taken from that bank's SbpProvider. Round-tripped as JSON through JsonUtils.
 */
public class IbankSbpSettings {

    private String token;
    private String deviceId;
    private String account;
    private String bankName;
    private String baseUrl;

    public static IbankSbpSettings fromJson(String json) {
        return JsonUtils.fromJson(json, IbankSbpSettings.class);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAccount() {
        return account;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
