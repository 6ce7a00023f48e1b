package com.wellelia.paymentlibrary;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.conscrypt.Conscrypt;

/**
 * Сервис для работы с сетью.
 */
class HttpService
{
    /**
     * Тип контента: form.
     */
    static String formContentType = "application/x-www-form-urlencoded";

    /**
     * When set (e.g. "http://127.0.0.1:8080"), it replaces the scheme, host and port of every URL
     * called, so the bank hosts the tasks name are reached at that address; null keeps the URLs.
     */
    static volatile String hostOverride;

    private static String resolve(String target) throws Exception {
        String override = hostOverride;
        if (override == null) {
            return target;
        }
        URL url = new URL(target);
        String file = url.getFile();
        return override.replaceAll("/+$", "") + (file.isEmpty() ? "/" : file);
    }

    /**
     * Конструктор класса.
     */
    public HttpService()
    {
        try
        {
            // Position 1 gives Conscrypt precedence over platform providers. If a provider with
            // the same name is already installed, the insert does nothing.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        }
        catch (NoClassDefFoundError error)
        {
            // If the Conscrypt classes are absent, construction continues with the platform
            // providers.
            Log.i("PLNetworkService", "Conscrypt NoClassDefFoundError. PLNetworkService will use build-in security providers, which means TLS 1.3 is unavailable on devices running Android < 10.0");
        }
    }

    /**
     * Создание http клиента.
     *
     * @param url      Адрес вызываемого ресурса.
     * @param pkcsData Данные PKCS12.
     * @param pkcsPass Пароль PKCS12.
     * @return HTTP-клиент.
     * @throws Exception Ошибка.
     */
    private OkHttpClient createClient(String url, byte[] pkcsData, String pkcsPass) throws Exception
    {
        OkHttpClient client;

        // The match is case-sensitive, so only URLs beginning with lowercase "https" get the key
        // store and TLS socket factory.
        if (url.startsWith("https"))
        {
            // Throws if no provider named "BC" is registered.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");

            if (pkcsData != null)
            {
                try
                {
                    // pkcsPass must be non-null whenever pkcsData is given. Any load failure
                    // becomes one generic exception, and its cause is not attached.
                    keyStore.load(new ByteArrayInputStream(pkcsData), pkcsPass.toCharArray());
                }
                catch (Exception error)
                {
                    throw new Exception("Cannot initialize keystore instance. Probably PKCS12 passphrase is wrong");
                }
            }

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, null);
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

            // Серверные сертификаты проверяются системным хранилищем доверенных сертификатов.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLSocketFactory sslSocketFactory = new TlsSocketFactory(keyManagers, trustManagers);

            client = new OkHttpClient()
                    .newBuilder()
                    .connectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS))
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0])
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }
        else
        {
            client = new OkHttpClient()
                    .newBuilder()
                    .connectionSpecs(Collections.singletonList(ConnectionSpec.CLEARTEXT))
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }

        return client;
    }

    /**
     * Выполняет GET-запрос.
     *
     * @param target   Адрес вызываемого ресурса.
     * @param pkcsData Данные PKCS12.
     * @param pkcsPass Пароль PKCS12.
     * @return Данные ответа.
     * @throws Exception Ошибка запроса или неуспешный ответ.
     */
    byte[] get(String target, byte[] pkcsData, String pkcsPass) throws Exception
    {
        // A new client is built for every request, so connections are not reused between calls.
        target = resolve(target);
        OkHttpClient client = this.createClient(target, pkcsData, pkcsPass);
        URL url = new URL(target);

        Request request;
        request = new Request.Builder().url(url).get().build();

        // This call blocks until the response arrives or a 30-second timeout expires.
        Response response = client.newCall(request).execute();

        // Any status outside 200-299 raises an exception carrying the HTTP reason phrase.
        if (response.isSuccessful() == false)
        {
            response.close();
            throw new Exception(response.message());
        }

        // The whole body is read into memory.
        byte[] raw = response.body().bytes();
        response.close();
        return raw;
    }

    /**
     * Выполняет POST-запрос.
     *
     * @param target      Адрес вызываемого ресурса.
     * @param rawData     Данные запроса.
     * @param contentType Тип контента запроса.
     * @param pkcsData    Данные PKCS12.
     * @param pkcsPass    Пароль PKCS12.
     * @return Данные ответа.
     * @throws Exception Ошибка запроса или неуспешный ответ.
     */
    byte[] post(String target, byte[] rawData, String contentType, byte[] pkcsData, String pkcsPass) throws Exception
    {
        target = resolve(target);
        OkHttpClient client = this.createClient(target, pkcsData, pkcsPass);
        URL url = new URL(target);
        // An unparsable content type yields null, and the body is then sent without a
        // Content-Type.
        MediaType mediaType = MediaType.parse(contentType);
        RequestBody body = RequestBody.create(mediaType, rawData);

        Request request;
        request = new Request.Builder()
                .header("User-Agent", "Dalvik")
                .header("Connection", "keep-alive")
                .header("Accept-Encoding", "gzip, deflate")
                .url(url)
                .post(body)
                .build();

        Response response = client.newCall(request).execute();

        if (response.isSuccessful() == false)
        {
            response.close();
            throw new Exception(response.message());
        }

        byte[] raw = response.body().bytes();
        response.close();
        return raw;
    }
}
