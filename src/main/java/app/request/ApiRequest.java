/*
 * Base for HTTP calls to the app's server: subclasses supply the method code, path, body and
 * response parser, and execute runs the call on the caller's thread through one shared OkHttp
 * client. buildRequest builds the URL from the base URL, API prefix, path and query, then adds
 * headers, the device token and the bearer key before applyMethod attaches the body. A successful
 * response goes to parseResponse. A 401 opens the entry screen and yields null, and other failures
 * become exceptions that carry the server's message. executeAndPost and executeQuietly run execute
 * through App.executeAsync, either posting the result to EventBus or only logging errors.
 */
package app.request;

import android.content.Intent;
import android.util.Log;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.EnterActivity;

import json.JsonUtils;
import app.logging.ServerLogger;
import lombok.SneakyThrows;
import resources.BoolIds;
import app.resources.StringIds;
import ui.ProgressDialogFragment;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.util.AsyncExecutor;

public abstract class ApiRequest {
    protected static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared by every request and built by initClient on the first execute, so its timeouts and
     * logging apply to all subclasses.
     */
    private static OkHttpClient client;
    /**
     * When set, execute posts sticky show and hide events for the progress dialog around the call.
     */
    private boolean showProgress;
    /**
     * When set, buildRequest adds a Device-Token header taken from the current user.
     */
    private boolean useDeviceToken;
    /**
     * Read once per instance from a boolean resource; it only matters when no server URL
     * preference is stored.
     */
    private boolean stageServer;

    // HTTP method code: 0 = GET, 1 = PUT, 2 = POST, 3 = DELETE, 4 = PATCH
    protected abstract int getMethod();

    protected abstract String getPath();

    protected abstract Object getBody();

    /**
     * Called only for 2xx responses, before the response is closed; its return value becomes
     * execute's result, and anything it throws propagates out of execute.
     */
    protected abstract Object parseResponse(Response response) throws Exception;

    /**
     * Runs in execute's finally block on every outcome, before the progress dialog is hidden.
     */
    protected void onFinally() {
    }

    public ApiRequest(boolean showProgress) {
        this(showProgress, false);
    }

    public ApiRequest(boolean showProgress, boolean useDeviceToken) {
        this.useDeviceToken = useDeviceToken;
        this.showProgress = showProgress;
        stageServer = App.getInstance().getResources().getBoolean(BoolIds.stage_server);
    }

    /**
     * Joins getParams entries as key=value pairs separated by '&' in the map's iteration order,
     * e.g. {a=1, b=2} gives "?a=1&b=2"; a null or empty map gives an empty string. Keys and values
     * are cast to String.
     */
    private String buildQuery() {
        String sQuery = "";

        Map params = getParams();
        if (params != null && !params.isEmpty()) {
            StringBuilder sbParams = new StringBuilder();
            for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry param = (Map.Entry) it.next();
                if (sbParams.length() > 0) {
                    sbParams.append('&');
                }
                sbParams.append((String) param.getKey());
                sbParams.append('=');
                sbParams.append((String) param.getValue());
            }
            sQuery += "?" + sbParams.toString();
        }

        return sQuery;
    }

    /**
     * A stored server URL preference wins; otherwise the stage flag chooses between two built-in
     * hosts.
     */
    protected String getBaseUrl() {
        String serverUrl = PreferenceAccessor.getString(StringPref.SERVER_URL);
        return serverUrl != null ? serverUrl : stageServer ? "https://transport.stage.service.example" :"https://kassa.service.example";
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions such as ApiException and IOException leave
     * without a throws clause, so callers cannot name them in a catch clause and must catch
     * Exception or Throwable.
     */
    @SneakyThrows
    public Object execute() {
        try {
            // Show progress dialog if needed
            if (showProgress) {
                EventBus.getDefault().postSticky(new ProgressDialogFragment.ProgressShowEvent());
            }

            // Check if network is available
            if (!App.getInstance().isNetworkAvailable()) {
                // Thrown inside the try, so the finally block still runs onFinally and hides the
                // dialog; the timeout handler below does not catch it.
                throw new ApiException(App.getInstance().getString(StringIds.e_network));
            }

            // Init HTTP-client if needed
            if (client == null) {
                // initClient is synchronized and checks client again, so concurrent first calls
                // build only one client.
                initClient();
            }

            // Blocks until the response arrives or one of the 10 second timeouts fires;
            // executeAndPost and executeQuietly run it off the caller's thread.
            Response response = client.newCall(buildRequest()).execute();

            try {
                if (response.isSuccessful()) {
                    return parseResponse(response);
                } else {
                    // A 401 opens the entry screen as a fresh task with ACCESS_ERROR set, then
                    // falls through to return null without throwing.
                    if (response.code() == 401) {
                        Intent intent = new Intent(App.getInstance(), EnterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("ACCESS_ERROR", true);
                        App.getInstance().startActivity(intent);
                    } else {
                        String message;
                        ResponseBody responseBody = response.body();

                        if (responseBody != null) {
                            // Reads the whole error body once; the raw text is kept for the
                            // fallback message.
                            String error = responseBody.string();
                            try {
                                //попытаемся распарсить json
                                Map<String, Object> resultMap = JsonUtils.parseMap(error, String.class, Object.class);

                                // Prefers the "message" key and uses "error_description" only when
                                // "message" is absent, e.g. a 400 with {"error_description":"bad"}
                                // gives "400 bad".
                                message = response.code() + " " + (!resultMap.containsKey("message") ?
                                        resultMap.get("error_description") :
                                        resultMap.get("message"));
                            } catch (Exception ex) {
                                // For a body that isn't a JSON object, the exception message
                                // carries the code and the raw body, with the parse error as its
                                // cause.
                                throw new Exception(response.code() + ": ошибка запроса " + error, ex);
                            }
                        } else {
                            message = response.code() + ": ошибка запроса";
                        }

                        throw new Exception(message);
                    }
                }
            } finally {
                // Closes the response on every path, including after parseResponse returns or
                // throws.
                response.close();
            }

        } catch (SocketTimeoutException ex) {
            // A connect, read or write timeout becomes an ApiException with the slow-network text;
            // other IO errors propagate unchanged.
            throw new ApiException(App.getInstance().getString(StringIds.e_network_slow), ex);
        } finally {
            onFinally();

            // Hide progress dialog if any
            if (showProgress) {
                // Posted on every outcome, so a dialog shown above is always dismissed.
                EventBus.getDefault().postSticky(ProgressDialogFragment.ProgressHideEvent.INSTANCE);
            }
        }

        // Reached only after the 401 branch.
        return null;
    }

    /**
     * A String body is sent verbatim as JSON, and any other object goes through JsonUtils.toJson.
     * Subclasses override this for form or multipart bodies.
     */
    protected RequestBody buildBody() {
        Object body = getBody();
        if (body instanceof String) {
            return RequestBody.create(MEDIA_TYPE_JSON, (String) body);
        } else {
            return RequestBody.create(MEDIA_TYPE_JSON, JsonUtils.toJson(body));
        }
    }

    /**
     * Maps getMethod's code to an OkHttp verb. GET and DELETE are sent without a body, so
     * buildBody runs only for codes 1, 2 and 4.
     */
    private Request.Builder applyMethod(Request.Builder requestBuilder) {
        switch (getMethod()) {
            case 2:
                return requestBuilder.post(buildBody());
            case 1:
                return requestBuilder.put(buildBody());
            case 0:
                return requestBuilder.get();
            case 3:
                return requestBuilder.delete();
            case 4:
                return requestBuilder.patch(buildBody());
        }

        return null;
    }

    /**
     * A non-null getHeaders map replaces the default appVersion and app headers rather than adding
     * to them.
     */
    private Request.Builder applyHeaders(Request.Builder requestBuilder) {
        if (getHeaders() != null) {
            for (Iterator it = getHeaders().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry header = (Map.Entry) it.next();
                requestBuilder.addHeader((String) header.getKey(), (String) header.getValue());
            }
        } else {
            requestBuilder.addHeader("appVersion", App.getInstance().getString(StringIds.app_version));
            requestBuilder.addHeader("app", "transport mobile");
        }

        return requestBuilder;
    }

    /**
     * With the default prefix and the path "protected/location", the URL becomes base +
     * "/transport-api/protected/location" + query. Paths containing "plugins-api" skip the prefix.
     */
    private Request buildRequest() {
        String sUrl = getBaseUrl();

        if (getApiPrefix() != null && !getApiPrefix().isEmpty() && !this.getPath().contains("plugins-api")) {
            sUrl = sUrl + "/" + getApiPrefix();
        }

        if (getPath() != null && !getPath().isEmpty()) {
            sUrl = sUrl + "/" + getPath();
        }

        if (buildQuery() != null && !buildQuery().isEmpty()) {
            sUrl = sUrl + buildQuery();
        }

        Request.Builder requestBuilder = new Request.Builder().url(sUrl);

        requestBuilder = this.applyHeaders(requestBuilder);

        if (this.useDeviceToken) {
            requestBuilder.addHeader("Device-Token", App.getInstance().getCurrentUser().getDeviceToken());
        }

        // Only protected and plugins-api paths get the bearer key, so oauth/token is sent without
        // it.
        if (this.getPath().startsWith("protected") || this.getPath().startsWith("plugins-api")) {
            requestBuilder.addHeader("Authorization", "Bearer " + App.getInstance().getCurrentKey());
        }

        return this.applyMethod(requestBuilder).build();
    }

    private static synchronized void initClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // Any log line that mentions Authorization, password or access_token is replaced whole
            // before output. Lines go to ServerLogger when the network journal preference is on,
            // else to logcat.
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    if (message.contains("Authorization") || message.contains("password") || message.contains("access_token")) {
                        message = "****** secrets ******";
                    }
                    if(PreferenceAccessor.getBool(BoolPref.NETWORK_JOURNAL)) {
                        ServerLogger.instance.log(message);
                    }else{
                        Log.d("OkHttp", message);
                    }
                }
            });
            // BODY level logs headers and full request and response bodies, which is why the
            // masking above is needed.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);

            builder.connectTimeout(10, TimeUnit.SECONDS);
            builder.readTimeout(10, TimeUnit.SECONDS);
            builder.writeTimeout(10, TimeUnit.SECONDS);

            client = builder.build();
        }
    }

    /**
     * Posts the result as a sticky event unless it is null. Any thrown exception is left to
     * App.executeAsync.
     */
    public void executeAndPost() {
        App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                Object result = execute();
                if (result != null) {
                    EventBus.getDefault().postSticky(result);
                }
            }
        });
    }

    /**
     * Errors, including those SneakyThrows lets out of execute, are logged under the
     * AbstractRequest tag and dropped; the result is discarded.
     */
    public void executeQuietly() {
        App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                try {
                    execute();
                } catch (Throwable err) {
                    Log.e("AbstractRequest", "Error", err);
                }
            }
        });
    }

    /**
     * buildRequest inserts this between the base URL and the path; an override that returns null
     * or empty leaves it out.
     */
    protected String getApiPrefix() {
        return "transport-api";
    }


    /**
     * The default null makes applyHeaders send the appVersion and app headers.
     */
    protected Map getHeaders() {
        return null;
    }

    protected Map getParams() {
        return null;
    }
}
