/*
 * Builds the request for the member record at protected/organizations/{id}/member and turns its
 * JSON body into an OrganizationMemberLink, wrapped in a Response that the caller reads through
 * getData.
 */
package app.request.organization;

import com.melrinia.cashdesk.mobile.models.OrganizationMemberLink;

import java.io.IOException;

import app.request.ApiRequest;

import json.JsonUtils;

/**
 * GETs the signed-in user's membership in one organization: role, permissions and the name and
 * INN used there.
 */
public class MemberLinkRequest extends ApiRequest {

    private String organizationId;

    public MemberLinkRequest(String organizationId) {
        // Passes false where OrganizationsRequest forwards its caller's showProgress flag.
        super(false);
        this.organizationId = organizationId;
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "protected/organizations/" + organizationId + "/member";
    }

    @Override
    protected Response parseResponse(okhttp3.Response response) throws IOException {
        // The whole body is read as one string before parsing; an OkHttp body can be consumed only
        // once, so nothing else may read it afterwards.
        OrganizationMemberLink link = JsonUtils.fromJson(response.body().string(), OrganizationMemberLink.class);
        return new Response(link);
    }

    @Override
    protected Void getBody() {
        return null;
    }

    public static class Response {
        private OrganizationMemberLink data;

        public Response(OrganizationMemberLink data) {
            this.data = data;
        }

        public OrganizationMemberLink getData() {
            return data;
        }
    }
}
