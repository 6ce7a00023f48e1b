/*
 * Holds Raiffeisen payment settings, which are a build type stored as connectionType plus a
 * merchant id and a secret key. It converts them to and from JSON through JsonUtils.
 */
package com.melrinia.cashdesk.mobile.models;

import com.melrinia.cashdesk.mobile.enums.BuildType;

import json.JsonUtils;

/**
 * Описание настроек райффайзена
 */
public class RaiffeisenSettings {

    /**
     * All three fields start null and are filled by the setters or by fromJson; toJson writes
     * whatever values are currently set.
     */
    private BuildType connectionType;
    private String merchantId;
    private String secretKey;

    public static RaiffeisenSettings fromJson(String jsonString) {
        return JsonUtils.fromJson(jsonString, RaiffeisenSettings.class);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }

    public BuildType getConnectionType() {
        return connectionType;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setConnectionType(BuildType connectionType) {
        this.connectionType = connectionType;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

}
