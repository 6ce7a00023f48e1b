/*
 * Logs in with the OAuth password grant: a POST of multipart form fields to oauth/token, whose
 * reply yields the access token.
 */
package app.request;

import java.io.IOException;
import java.util.Map;

import app.util.CommonUtils;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import json.JsonUtils;

public class TokenRequest extends ApiRequest {

    private String username;
    private String password;

    public TokenRequest(String username, String password) {
        // Sent without a Device-Token, and without the bearer key because the path isn't
        // protected.
        super(false);

        this.username = username;
        this.password = password;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getPath() {
        // The default prefix still applies, so the URL is base + "/transport-api/oauth/token".
        return "oauth/token";
    }

    @Override
    protected TokenResult parseResponse(Response response) throws IOException {
        // A reply without access_token gives a TokenResult whose accessToken is null.
        String body = response.body().string();
        Map<String, String> result = JsonUtils.fromJson(body, Map.class);

        return new TokenResult(
                result.get("access_token")
        );
    }

    @Override
    protected String getBody() {
        return null;
    }

    @Override
    protected RequestBody buildBody() {
        // The form replaces getBody entirely, and the username passes through
        // CommonUtils.stripPhoneChars before sending.
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("client_id", "CLIENT_ID_PLACEHOLDER")
                .addFormDataPart("client_secret", "CLIENT_SECRET_PLACEHOLDER")
                .addFormDataPart("grant_type", "password")
                .addFormDataPart("password", password)
                .addFormDataPart("username", CommonUtils.stripPhoneChars(username))
                .build();
    }

    public static class TokenResult {

        public String accessToken;

        public TokenResult(String accessToken) {
            this.accessToken = accessToken;
        }
    }
}
