package app.api;

import com.melrinia.cashdesk.client.bean.ParamInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.request.ApiRequest;

import json.JsonUtils;

import okhttp3.Response;

/**
 * GETs the configuration parameters that an organization set for a backend plugin, such as the
 * Sberbank QR terminal plugin. The reply is a JSON array of {"key", "value"} objects, returned as
 * a list of ParamInfo.
 */
public class PluginParamsRequest extends ApiRequest {

    private final String organizationId;
    private final String pluginId;

    public PluginParamsRequest(String organizationId, String pluginId) {
        super(false);
        this.organizationId = organizationId;
        this.pluginId = pluginId;
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "plugins-api/params";
    }

    @Override
    protected Map getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("organization_id", organizationId);
        params.put("plugin_id", pluginId);
        return params;
    }

    @Override
    protected List<ParamInfo> parseResponse(Response response) throws IOException {
        List<ParamInfo> params = JsonUtils.fromJson(response.body().string(), ParamInfo.class);
        return params != null ? params : new ArrayList<>();
    }

    @Override
    protected Object getBody() {
        return null;
    }
}
