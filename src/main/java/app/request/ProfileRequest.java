package app.request;

import com.melrinia.cashdesk.mobile.models.User;

import java.io.IOException;

import json.JsonUtils;

import okhttp3.Response;

/**
 * GETs the profile of the user the bearer key belongs to. The reply is the user as JSON; it
 * carries no password.
 */
public class ProfileRequest extends ApiRequest {

    public ProfileRequest() {
        super(false);
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "protected/users/current";
    }

    @Override
    protected User parseResponse(Response response) throws IOException {
        return JsonUtils.fromJson(response.body().string(), User.class);
    }

    @Override
    protected Void getBody() {
        return null;
    }
}
