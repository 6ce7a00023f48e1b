/*
 * Sends a request to protected/sbp_providers with no body. The JSON array reply is parsed into
 * SbpProvider objects.
 */
package app.api;

import com.melrinia.cashdesk.client.bean.SbpProvider;

import java.io.IOException;
import java.util.List;

import app.request.ApiRequest;

import json.JsonUtils;

import okhttp3.Response;

/**
 * GETs the banks available for fast payment system (SBP) payments as a JSON array.
 */
public class SbpProviderRequest extends ApiRequest {

    public SbpProviderRequest() {
        // False is the same flag that NotificationsRequest passes on as showProgress.
        super(false);
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "protected/sbp_providers";
    }

    @Override
    protected List<SbpProvider> parseResponse(Response response) throws IOException {
        // Unlike the plugin params and notifications requests, the list is returned exactly as
        // JsonUtils gives it, with no empty-list fallback.
        return JsonUtils.fromJson(response.body().string(), SbpProvider.class);
    }

    @Override
    protected Void getBody() {
        return null;
    }
}
