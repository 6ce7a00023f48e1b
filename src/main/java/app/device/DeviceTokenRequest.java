package app.device;

import java.io.IOException;
import java.util.Map;

import app.request.ApiRequest;

import json.JsonUtils;

import okhttp3.Response;

/**
 * Registers this device for the signed-in user and returns its device token, which later
 * requests send in the Device-Token header. The reply is {"token": "..."}.
 */
public class DeviceTokenRequest extends ApiRequest {

    public DeviceTokenRequest() {
        super(false);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getPath() {
        return "protected/devices";
    }

    @Override
    protected TokenResult parseResponse(Response response) throws IOException {
        Map<String, String> result = JsonUtils.parseMap(response.body().string(), String.class, String.class);
        return new TokenResult(result.get("token"));
    }

    @Override
    protected Void getBody() {
        return null;
    }

    public static class TokenResult {

        public String token;

        public TokenResult(String token) {
            this.token = token;
        }
    }
}
