/*
 * Builds the request for protected/trade_objects, where the organization travels as the
 * organization_id entry of getParams rather than in the path, and parses the JSON array body into
 * a list of TradeObject returned inside Response.
 */
package app.request.organization;

import com.melrinia.cashdesk.mobile.models.TradeObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.request.ApiRequest;

import json.JsonUtils;

/**
 * GETs the trade objects of one organization that the signed-in user may work at, as a JSON
 * array.
 */
public class TradeObjectsRequest extends ApiRequest {

    private String organizationId;

    public TradeObjectsRequest(String organizationId) {
        super(false);
        this.organizationId = organizationId;
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "protected/trade_objects";
    }

    @Override
    protected Map getParams() {
        // A new map on every call, holding the single organization_id entry; a null id is still
        // put, since HashMap accepts null values.
        Map<String, String> params = new HashMap<>();
        params.put("organization_id", organizationId);
        return params;
    }

    @Override
    protected Response parseResponse(okhttp3.Response response) throws IOException {
        // The body is read once as a string, then parsed as an array of TradeObject.
        List<TradeObject> tradeObjects = JsonUtils.fromJson(response.body().string(), TradeObject.class);
        return new Response(tradeObjects);
    }

    @Override
    protected Void getBody() {
        return null;
    }

    public static class Response {
        private List<TradeObject> data;

        public Response(List<TradeObject> data) {
            this.data = data;
        }

        public List<TradeObject> getData() {
            return data;
        }
    }
}
