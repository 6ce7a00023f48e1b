/*
 * Prints through a fiscal-core HTTP service at baseUrl using Retrofit. Each print is a single
 * printSlipCheck request of type 7, carrying the request JSON and a text body. Any failure
 * surfaces as a RuntimeException. baseUrl is read in the constructor, so changing it affects only
 * printers created afterwards. Cutting, flushing, closing and delayed print do nothing here.
 */
package app.printer;

import com.melrinia.cashdesk.mobile.kkt.protocol.salut.SalutApi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import json.JsonUtils;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import protocol.KktResponse;
import protocol.RequestBuilder;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.util.ImageUtils;

public class SalutPrinter implements Printer {
    /**
     * The fiscal core's address on the terminal; a run or test points it at its stand-in.
     */
    public static String baseUrl = "http://127.0.0.1:8080";

    private Retrofit retrofit;
    private SalutApi api;
    private int width = 32;

    public SalutPrinter() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Logs full request and response bodies, and allows 60 seconds each for reads and writes,
        // so slow prints are not cut off early.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(logging).readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).build();
        retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(okHttpClient).addConverterFactory(GsonConverterFactory.create())
                .build();
        api = retrofit.create(SalutApi.class);
    }

    /**
     * Sends the request synchronously. Every failure, including the detailed ones raised by
     * checkResponse, is replaced by the same no-connection message.
     */
    private KktResponse sendRequest(RequestBuilder request, String text) {
        try {
            Call<KktResponse> response = api.requestWithBody(JsonUtils.toJson(request), text);
            checkResponse(response.execute());
            return null;
        } catch (Exception ex) {
            throw new RuntimeException("Нет соединения с принтером");
        }
    }

    /**
     * Checks three failure cases in order: a non-2xx status (code plus error body), a null body,
     * then a non-null error map. For the error map it reports the "message" entry, or the whole
     * map when that entry is absent.
     */
    private KktResponse checkResponse(Response<KktResponse> response) throws IOException {
        if (!response.isSuccessful()) {
            throw new RuntimeException(response.code() + ": " + response.errorBody().string());
        }
        KktResponse s = response.body();
        if (s == null) {
            throw new RuntimeException("Пустой ответ принтера");
        }
        if (s.getError() != null) {
            Object message = s.getError().get("message");
            throw new RuntimeException(message != null ? String.valueOf(message) : String.valueOf(s.getError()));
        }
        return s;
    }

    private void printSlipLine(String string) {
        // The barcode is turned into an image string by ImageUtils and sent as its own slip, after
        // the text request.
        sendRequest(new RequestBuilder().type(7).method("printSlipCheck"), ImageUtils.encodeQrCode(string) + "\n");
    }

    @Override
    public void updateDelayedPrint() {

    }

    @Override
    public void close() {

    }

    @Override
    public void cutPaper() {

    }

    @Override
    public void printTextWithBarcode(String text, String barcode) {
        printText(text);
        printSlipLine(barcode);
    }

    @Override
    public void flush() {

    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void printTextWithImage(String text, String image) {
        // The body is the image (or nothing), a newline, then the text; a null image with text "A"
        // sends "\nA".
        String res = "";
        res += (image == null) ? "" : image;
        res += "\n";
        res += text;
        sendRequest(new RequestBuilder().type(7).method("printSlipCheck"), res);
    }

    @Override
    public void printText(String text) {
        // Because it reuses the image path with null, plain text is always preceded by a blank
        // line.
        printTextWithImage(text, null);
    }
}
