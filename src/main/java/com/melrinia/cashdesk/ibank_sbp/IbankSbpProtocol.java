/*
 * The constructor builds one OkHttp client with body logging and 30-second connect and read
 * timeouts, and every request goes through the shared post helper. Both public calls put their
 * fields into an insertion-ordered map, which Gson writes as the JSON body. post then adds the
 * bearer header, executes the call synchronously and parses the reply into the requested class.
 */
package com.melrinia.cashdesk.ibank_sbp;

import com.google.gson.Gson;
import com.melrinia.cashdesk.ibank_sbp.bean.QrPaymentOperationStatusResponse;
import com.melrinia.cashdesk.ibank_sbp.bean.QrPaymentRegistrationResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Client of the iBank SBP module at the bank's base URL. Each call POSTs a JSON body with the
 * device id and a request id, authorised by the bearer token, and reads a JSON reply with
 * responseCode, description and data. An HTTP error status becomes an IOException.
 */
public class IbankSbpProtocol {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String token;
    private final String baseUrl;
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    public IbankSbpProtocol(String token, String baseUrl, HttpLoggingInterceptor.Logger logger) {
        this.token = token;
        // A missing trailing slash is added, so ".../sbp" joined with "qr/payment/registration"
        // gives ".../sbp/qr/payment/registration". A null base URL throws NullPointerException
        // here.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logger);
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Body-level logging would otherwise print the bearer token, so the Authorization header
        // is masked in the logged output.
        loggingInterceptor.redactHeader("Authorization");
        client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Registers a payment of amount roubles to the account and returns the QR to show.
     */
    public QrPaymentRegistrationResponse paymentRegistration(String deviceId, String account, String requestId, BigDecimal amount) throws IOException {
        // The LinkedHashMap keeps the keys in this order in the JSON. Gson writes amount as a JSON
        // number, so 150.50 goes out as 150.50, not as a string.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", deviceId);
        body.put("account", account);
        body.put("requestId", requestId);
        body.put("amount", amount);
        return post("qr/payment/registration", body, QrPaymentRegistrationResponse.class);
    }

    /**
     * qrcId is the one from the registration reply's data; the reply's status tells whether the
     * payer has finished.
     */
    public QrPaymentOperationStatusResponse getPaymentOperationStatus(String deviceId, String requestId, String qrcId) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceId", deviceId);
        body.put("requestId", requestId);
        body.put("qrcId", qrcId);
        return post("qr/payment/operation-status", body, QrPaymentOperationStatusResponse.class);
    }

    private <T> T post(String path, Map<String, Object> body, Class<T> type) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(JSON, gson.toJson(body)));
        // A null or empty token sends the request with no Authorization header.
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        // execute() blocks the calling thread until the reply arrives or a timeout fires.
        // try-with-resources closes the response even when parsing throws.
        try (Response response = client.newCall(builder.build()).execute()) {
            // The body is read before the status check so the error can include it: a 401 with
            // body "denied" becomes IOException "401 denied".
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " " + text);
            }
            // An empty 2xx body makes Gson return null rather than throw, so callers can get null.
            // A body that is not JSON throws the unchecked JsonSyntaxException.
            return gson.fromJson(text, type);
        }
    }
}
