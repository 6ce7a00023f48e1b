/*
 * Fetches one entity's properties with a GET to protected/properties, passing the entity id and
 * its type's enum constant name as query parameters. The JSON reply is read as a string-to-string
 * map and wrapped in PropertiesResult.
 */
package app.request;

import com.melrinia.cashdesk.mobile.models.EntityType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import json.JsonUtils;

import okhttp3.Response;

public class PropertiesRequest extends ApiRequest {

    private String entityId;
    private EntityType entityType;

    public PropertiesRequest(String entityId, EntityType entityType) {
        // No progress dialog and no Device-Token header; the protected path still adds the bearer
        // key.
        super(false);

        this.entityId = entityId;
        this.entityType = entityType;
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected Map getParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("entity_id", entityId);
        params.put("entity_type", entityType.name());

        return params;
    }

    @Override
    protected String getPath() {
        return "protected/properties";
    }

    @Override
    protected PropertiesResult parseResponse(Response response) throws IOException {
        // Reads the body as a JSON object whose values are parsed as strings.
        return new PropertiesResult(JsonUtils.parseMap(
                response.body().string(), String.class, String.class
        ));
    }

    @Override
    protected Void getBody() {
        return null;
    }

    public static class PropertiesResult {
        private Map properties;

        public PropertiesResult(Map properties) {
            this.properties = properties;
        }

        public Map getProperties() {
            return properties;
        }
    }
}
