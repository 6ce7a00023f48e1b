package app.request;

import com.melrinia.cashdesk.mobile.models.CountNomenclatureResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import json.JsonUtils;

import okhttp3.Response;

/**
 * Asks how many nomenclature entries of an organization changed after the given version, and
 * over which range of change times. The reply is CountNomenclatureResponse as JSON.
 */
public class CountNomenclatureRequest extends ApiRequest {

    private String organizationId;
    private Long version;

    public CountNomenclatureRequest(String organizationId, Long version) {
        super(false);

        this.organizationId = organizationId;
        this.version = version;
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "protected/nomenclature/count";
    }

    @Override
    protected Map getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("organization_id", organizationId);
        params.put("version", String.valueOf(version));
        return params;
    }

    @Override
    protected CountNomenclatureResponse parseResponse(Response response) throws IOException {
        return JsonUtils.fromJson(response.body().string(), CountNomenclatureResponse.class);
    }

    @Override
    protected Void getBody() {
        return null;
    }
}
