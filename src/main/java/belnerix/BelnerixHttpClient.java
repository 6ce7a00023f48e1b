/*
 * Wraps an OkHttp client that talks JSON over plain HTTP to a device at the host and port from the
 * connection settings. get and post build a URL from the base address plus a relative path and add
 * the print and clientId query parameters from the settings. They hand the request to execute,
 * which turns transport and HTTP failures into exceptions and unwraps the device's result
 * envelope. An authenticator answers 401 challenges with Basic credentials from the same settings,
 * and countPriorResponses bounds the retries. close shuts down the dispatcher's executor and
 * evicts pooled connections, then sets the client field to null.
 */
package belnerix;

import com.melrinia.cashdesk.mobile.kkt.bean.belnerix.BelnerixConnectionSettings;

import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;

import json.JsonUtils;

public class BelnerixHttpClient implements Closeable {

    /**
     * Content type of every POST body, which is the JSON text produced by JsonUtils.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient client;
    private BelnerixConnectionSettings settings;
    /**
     * Has no trailing slash; get and post insert one before the relative path.
     */
    private String baseUrl;


    public BelnerixHttpClient(final BelnerixConnectionSettings settings) {
        this.settings = settings;
        baseUrl = String.format("http://%s:%d", settings.getHost(), settings.getPort());

        // At BODY level this writes request and response lines, headers and bodies to standard
        // output.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                System.out.println(message);
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Limits the dispatcher to one running asynchronous call, both overall and per host.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(1);
        dispatcher.setMaxRequestsPerHost(1);

        // Connecting gives up after 10 seconds, while writing and reading each allow 60 seconds.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .dispatcher(dispatcher)
                .retryOnConnectionFailure(true)
                .authenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) {
                        // OkHttp calls this on a 401, and the count includes this response: the
                        // first challenge counts 1 and is retried with credentials, the second
                        // counts 2 and is retried again, and the third reaches 3 and stops,
                        // leaving the 401 for execute to report.
                        if (countPriorResponses(response) >= 3) {
                            return null; // If we've failed 3 times, give up.
                        }
                        String credential = Credentials.basic(settings.getLogin(), settings.getPassword());
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                })
                .build();
    }


    /**
     * Reads message.resultDescription when message is a map, or else data.resultDescription when
     * data exists, and falls back to a fixed Russian unknown-error text; a message that is not a
     * map skips both lookups.
     */
    private String extractErrorMessage(Map errorDocument) {
        String error = "Неизвестная ошибка";

        if (errorDocument.containsKey("message")) {
            Object messageContainer = errorDocument.get("message");

            if (messageContainer instanceof Map) {
                Map messageValue = (Map) messageContainer;
                Object message = messageValue.get("resultDescription");

                if (message == null && errorDocument.containsKey("data")) {
                    messageValue = (Map) errorDocument.get("data");
                    message = messageValue.get("resultDescription");
                }

                if (message != null) {
                    error = (String) message;
                }
            }
        }

        return error;
    }


    /**
     * Counts this response plus every earlier one in its chain, so a response with no prior
     * response yields 1.
     */
    private int countPriorResponses(Response response) {
        int result = 1;

        while (true) {
            response = response.priorResponse();

            if (response == null) {
                break;
            } else {
                result++;
            }
        }

        return result;
    }


    @Override
    public void close() {
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
        client = null;
    }

    /**
     * GET that asks the device to print whenever the settings allow it.
     */
    public Map getPrinted(String url) {
        return get(url, true);
    }

    /**
     * SneakyThrows lets the IOException from execute escape without a throws clause.
     */
    @SneakyThrows
    public Map get(String url, boolean printed) {
        // The path is joined after a slash, so "cashboxstatus.json" becomes the base address
        // followed by /cashboxstatus.json.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(String.format("%s/%s", baseUrl, url)).newBuilder();

        // Print is requested only when both the settings flag and the caller's flag are true; post
        // checks the settings flag alone.
        if (settings.isPrint() && printed) {
            urlBuilder.addQueryParameter("print", "1");
        }

        if (StringUtils.isNotEmpty(settings.getClientId())) {
            urlBuilder.addQueryParameter("clientId", settings.getClientId());
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();
        return execute(request);
    }

    @SneakyThrows
    public Map post(Map data, String url) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(String.format("%s/%s", baseUrl, url)).newBuilder();

        if (settings.isPrint()) {
            urlBuilder.addQueryParameter("print", "1");
        }

        if (StringUtils.isNotEmpty(settings.getClientId())) {
            urlBuilder.addQueryParameter("clientId", settings.getClientId());
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(RequestBody.create(jsonMediaType, JsonUtils.toJson(data)))
                .build();
        return execute(request);
    }

    /**
     * Sends the request and unwraps the device's answer.
     */
    private Map execute(Request request) throws IOException {
        Response response;

        try {
            // Only ConnectException is translated here; timeouts and other IOExceptions pass
            // through unchanged.
            response = client.newCall(request).execute();
        } catch (ConnectException e) {
            throw new RuntimeException("Нет соединения с Фискальным ядром");
        }

        // A non-2xx status becomes an IOException carrying the status code and the raw body text.
        if (!response.isSuccessful()) {
            throw new IOException(response.code() + ": " + response.body().string());
        }

        Map resultMap = JsonUtils.fromJson(response.body().string(), Map.class);

        if (resultMap.containsKey("document")) {
            Map resultDocument = (Map) resultMap.get("document");
            // The parsed number is read as a Double and truncated to long; zero means success.
            long result = ((Double) resultDocument.get("result")).longValue();

            if (result != 0) {
                throw new RuntimeException(result + ": " + extractErrorMessage(
                        resultDocument
                ));
            }

            // On success, callers see only the inner data map and not the envelope.
            return (Map) resultDocument.get("data");
        } else {
            // Answers without a document envelope are returned whole.
            return resultMap;
        }
    }
}
