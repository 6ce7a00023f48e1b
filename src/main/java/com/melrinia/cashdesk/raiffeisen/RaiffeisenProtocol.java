/*
 * Sends three kinds of QR request over one OkHttp client built in the constructor and maps each
 * JSON reply onto its bean class. Each public method builds a request on the normalized base URL
 * and passes it to call. call reads the body, turns a non-success status into an IOException
 * holding the code and the body text, and otherwise parses the body with Gson. Requests and
 * replies are logged with their bodies, and the Authorization header is hidden from the log.
 */
package com.melrinia.cashdesk.raiffeisen;

import com.google.gson.Gson;
import com.melrinia.cashdesk.raiffeisen.bean.QrPayment;
import com.melrinia.cashdesk.raiffeisen.bean.QrRefundResponse;
import com.melrinia.cashdesk.raiffeisen.bean.QrRegistrationResponse;
import com.melrinia.cashdesk.raiffeisen.bean.QrType;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Client of the Raiffeisen SBP QR API: registers a QR for a payment and reads the state of the
 * payment or of a refund. Registration needs no key; the queries send the merchant's secret key
 * as a bearer token. Replies are JSON; an HTTP error status becomes an IOException.
 */
public class RaiffeisenProtocol {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String baseUrl;
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    public RaiffeisenProtocol(String baseUrl, HttpLoggingInterceptor.Logger logger) {
        // Normalizing the trailing slash lets paths be appended as plain text: both "host" and
        // "host/" become "host/api/sbp/...".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logger);
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // The two query methods put the secret key in this header, so its value is masked in the
        // BODY-level log.
        loggingInterceptor.redactHeader("Authorization");
        client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Registers a QR for the order. The amount goes in roubles, the creation date with its zone
     * offset, e.g. 2024-05-01T13:15:30.000+03:00.
     */
    public QrRegistrationResponse register(String order, Date createDate, QrType qrType, String merchantId, BigDecimal amount) throws IOException {
        // LinkedHashMap keeps the keys in the order they are put, so the JSON fields are written
        // in this order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("amount", amount);
        // A new SimpleDateFormat is made on each call and formats in the device's default time
        // zone; XXX writes the offset in the form +03:00.
        body.put("createDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(createDate));
        body.put("currency", "RUB");
        body.put("order", order);
        body.put("qrType", qrType.name());
        body.put("sbpMerchantId", merchantId);
        Request request = new Request.Builder()
                .url(baseUrl + "api/sbp/v1/qr/register")
                .post(RequestBody.create(JSON, gson.toJson(body)))
                .build();
        return call(request, QrRegistrationResponse.class);
    }

    public QrPayment getQrPayment(String secretKey, String qrId) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + "api/sbp/v1/qr/" + qrId + "/payment-info")
                .header("Authorization", "Bearer " + secretKey)
                .get()
                .build();
        return call(request, QrPayment.class);
    }

    public QrRefundResponse getRefund(String secretKey, String refundId) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + "api/sbp/v1/refund/" + refundId)
                .header("Authorization", "Bearer " + secretKey)
                .get()
                .build();
        return call(request, QrRefundResponse.class);
    }

    private <T> T call(Request request, Class<T> type) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so that the error text can carry the
            // server's reply; a missing body becomes empty text, and try-with-resources closes the
            // response afterwards.
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " " + text);
            }
            // Gson returns null for an empty body, so a successful call can still yield null.
            return gson.fromJson(text, type);
        }
    }
}
