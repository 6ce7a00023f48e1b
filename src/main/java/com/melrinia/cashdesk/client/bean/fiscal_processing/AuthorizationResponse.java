package com.melrinia.cashdesk.client.bean.fiscal_processing;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the token call: the access token sent as bearer with protected calls.
 */
public class AuthorizationResponse {

    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
