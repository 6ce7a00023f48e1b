/*
 * Reports the device's coordinates with a POST to protected/location that carries the Device-Token
 * and bearer key, putting the organization id, latitude and longitude in the query string rather
 * than the body.
 */
package app.request;

import com.melrinia.cashdesk.mobile.application.App;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class LocationRequest extends ApiRequest {
    private String latitude;
    private String longitude;

    public LocationRequest(String latitude, String longitude) {
        super(false, true);

        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getPath() {
        return "protected/location";
    }

    @Override
    protected LocationResult parseResponse(Response response) {
        // The response body is ignored; the empty result only signals success.
        return new LocationResult();
    }

    @Override
    protected Void getBody() {
        return null;
    }

    @Override
    protected Map getParams() {
        Map<String, String> params = new HashMap<>();
        // The organization comes from the current trade object when the request is built, not at
        // construction.
        params.put("organization_id", App.getInstance().getCurrentTradeObject().getOrganizationId());
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        return params;
    }

    public static class LocationResult {

    }
}
