/*
 * Assembles one OkHttp client and one Gson converter, and exposes the Retrofit implementation of
 * SberbankSbpApi built from them through httpServiceApi. The constructor sets 30-second timeouts.
 * When certificate bytes are given, it installs an SSL socket factory whose key managers come from
 * the PKCS12 store and whose trust managers are the platform defaults. It then adds a body-level
 * logging interceptor and registers a Date adapter that writes and reads second-precision UTC
 * text. All of this is fixed at construction, and api is the only state the object keeps.
 */
package com.melrinia.cashdesk.sberbank_sbp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the Sberbank QR API for a base URL. When a PKCS12 client
 * certificate is given, TLS connections present it (mutual TLS); server certificates are checked
 * against the system trust store. Every request and reply is written to the given logger.
 */
public class HttpSource {

    private final SberbankSbpApi api;

    public HttpSource(String baseUrl,
                      byte[] certificate,
                      char[] password,
                      HttpLoggingInterceptor.Logger logger) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);

        // A null or empty certificate skips the whole TLS setup, leaving OkHttp's default socket
        // factory, which presents no client certificate.
        if (certificate != null && certificate.length > 0) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The same password opens the store here and unlocks the private key when the factory
            // is initialized below; a wrong password fails here with IOException or there with
            // UnrecoverableKeyException.
            keyStore.load(new ByteArrayInputStream(certificate), password);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp's sslSocketFactory takes the X509TrustManager alongside the factory, so
            // exactly one manager of that type must be present.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers: " + Arrays.toString(trustManagers));
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source of randomness.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
        }

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logger);
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // The bearer token may travel in this header, and redacting it keeps its value out of the
        // BODY-level log.
        loggingInterceptor.redactHeader("Authorization");
        builder.addInterceptor(loggingInterceptor);

        // Times travel in UTC, e.g. 2024-05-01T10:15:30Z
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) ->
                        new JsonPrimitive(utcFormat().format(date)))
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                    try {
                        return utcFormat().parse(json.getAsString());
                    } catch (ParseException e) {
                        // A date that does not match the format becomes a JsonParseException,
                        // which surfaces as a failure while the reply is converted.
                        throw new JsonParseException(e);
                    }
                })
                .create();

        // Retrofit resolves endpoint paths against the base URL, which it accepts only when it
        // ends in a slash, so one is added when it is missing.
        api = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(SberbankSbpApi.class);
    }

    /**
     * SimpleDateFormat is not thread-safe, so each serialize and parse call builds its own
     * instance; the Z is a literal, so text with a numeric offset in its place does not match and
     * fails to parse.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public SberbankSbpApi httpServiceApi() {
        return api;
    }
}
