/*
 * Builds the request for protected/organizations with no body and no path parameters, and parses
 * the JSON array body into a list of Organization held by Response.
 */
package app.request.organization;

import com.melrinia.cashdesk.mobile.models.Organization;

import java.io.IOException;
import java.util.List;

import app.request.ApiRequest;

import json.JsonUtils;

/**
 * GETs the organizations the signed-in user belongs to, as a JSON array.
 */
public class OrganizationsRequest extends ApiRequest {

    /**
     * showProgress goes straight to ApiRequest; the other organization requests here fix it to
     * false.
     */
    public OrganizationsRequest(boolean showProgress) {
        super(showProgress);
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "protected/organizations";
    }

    @Override
    protected Response parseResponse(okhttp3.Response response) throws IOException {
        // The body string is read once, as in the member request, then parsed.
        List<Organization> organizations = JsonUtils.fromJson(response.body().string(), Organization.class);
        return new Response(organizations);
    }

    @Override
    protected Void getBody() {
        return null;
    }

    public static class Response {
        private List<Organization> data;

        public Response(List<Organization> data) {
            this.data = data;
        }

        public List<Organization> getData() {
            return data;
        }
    }
}
