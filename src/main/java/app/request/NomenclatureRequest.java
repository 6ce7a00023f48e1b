package app.request;

import com.melrinia.cashdesk.mobile.models.Nomenclature;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonUtils;

import okhttp3.Response;

/**
 * GETs every nomenclature entry of an organization changed within the given range of change
 * times, each with its trade object prices (tradeObjectRelations). A null bound is left out of
 * the query, so the range is open on that side.
 */
public class NomenclatureRequest extends ApiRequest {

    private String organizationId;
    private Long dateFrom;
    private Long dateTo;

    public NomenclatureRequest(String organizationId, Long dateFrom, Long dateTo) {
        super(false);

        this.organizationId = organizationId;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "protected/nomenclature";
    }

    @Override
    protected Map getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("organization_id", organizationId);
        if (dateFrom != null) {
            params.put("date_from", String.valueOf(dateFrom));
        }
        if (dateTo != null) {
            params.put("date_to", String.valueOf(dateTo));
        }
        return params;
    }

    @Override
    protected List<Nomenclature> parseResponse(Response response) throws IOException {
        return JsonUtils.fromJson(response.body().string(), Nomenclature.class);
    }

    @Override
    protected Void getBody() {
        return null;
    }
}
