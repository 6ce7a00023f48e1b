/*
 * Opens a session on the server through protected/sessions and can upload a photo as multipart
 * form data. The ids and the current time go in the query string, and the reply updates App's
 * session expiry. execute skips the whole call when the device is offline.
 */
package app.request;

import com.melrinia.cashdesk.mobile.application.App;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.util.ImageUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs a new session. The reply body is a number stored as the app session's expiry time (epoch
 * milliseconds).
 */
public class SessionRequest extends ApiRequest {
    private String organizationId;
    private String tradeObjectId;
    private String nomenclatureId;

    /**
     * Set only by the image constructor; null means an empty request body.
     */
    private File file;

    public SessionRequest(String organizationId, String tradeObjectId, String nomenclatureId) {
        super(false, true);

        this.organizationId = organizationId;
        this.tradeObjectId = tradeObjectId;
        this.nomenclatureId = nomenclatureId;
    }

    public SessionRequest(String organizationId, String tradeObjectId, String nomenclatureId, String imagePath) {
        super(false, true);

        this.organizationId = organizationId;
        this.tradeObjectId = tradeObjectId;
        this.nomenclatureId = nomenclatureId;
        // Compression runs here in the constructor, on the calling thread, before any request is
        // made.
        file = ImageUtils.compressFile(new File(imagePath));
    }


    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getPath() {
        return "protected/sessions";
    }

    @Override
    protected SessionResult parseResponse(Response response) throws IOException {
        // Long.valueOf throws NumberFormatException if the body isn't a plain number, and execute
        // lets it propagate.
        App.getInstance().setSessionExpireTime(Long.valueOf(response.body().string()));
        return new SessionResult();
    }

    @Override
    protected File getBody() {
        return file;
    }

    @Override
    protected RequestBody buildBody() {
        // A multipart body with a single "file" part whose media type is guessed from the file
        // name, e.g. photo.jpg gives image/jpeg.
        if (file != null) {
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(
                                    MediaType.parse((URLConnection.guessContentTypeFromName(file.getName()))),
                                    file
                            )).build();
        } else {
            // A zero-length body with no media type, because OkHttp requires a body for POST.
            return RequestBody.create(null, new byte[0]);
        }
    }

    @Override
    protected Map getParams() {
        HashMap<String, String> params = new HashMap<>();
        // Current epoch milliseconds, taken when the query is built.
        params.put("time", String.valueOf(Calendar.getInstance().getTime().getTime()));
        params.put("organization_id", organizationId);
        params.put("trade_object_id", tradeObjectId);
        params.put("nomenclature_id", nomenclatureId);

        return params;
    }

    @Override
    public SessionResult execute() {
        // When offline this returns an empty result at once, with no server call, no onFinally and
        // no expiry update, whereas the base method would throw.
        if (!App.getInstance().isNetworkAvailable()) {
            return new SessionResult();
        }

        return (SessionResult) super.execute();
    }

    public static class SessionResult {

    }
}
