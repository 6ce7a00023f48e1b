package app.request.notification;

import com.melrinia.cashdesk.mobile.models.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.request.ApiRequest;
import json.JsonUtils;

import okhttp3.Response;

/**
 * GET of the notifications published for the current user, with the bearer key. The answer is a
 * JSON array of notifications; execute() returns it as a List of Notification.
 */
public class NotificationsRequest extends ApiRequest {

    public NotificationsRequest(boolean showProgress) {
        super(showProgress);
    }

    @Override
    protected int getMethod() {
        return 0;
    }

    @Override
    protected String getPath() {
        return "protected/notifications";
    }

    @Override
    protected Void getBody() {
        return null;
    }

    /**
     * An empty body gives an empty list rather than null, so callers can iterate the result.
     */
    @Override
    protected List<Notification> parseResponse(Response response) throws IOException {
        List<Notification> notifications = JsonUtils.fromJson(response.body().string(), Notification.class);
        return notifications != null ? notifications : new ArrayList<Notification>();
    }
}
