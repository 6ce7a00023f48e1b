/*
 * Builds a report from string fields set through chained setters and posts it as JSON over HTTPS
 * from a background thread. Each setter stores one value and returns the same object, so calls can
 * be chained before Send. Send does nothing unless setSend(true) was called first. The payload it
 * serializes is the object held in ReportSinglton.report at the moment the worker thread runs.
 */
package ru.elsatra.PMCore.Reporting;

import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class Report{
    @Expose private String REPORT_ID;
    @Expose private String CODE_PROCEDURE;
    @Expose private String CODE_MESSAGE;
    @Expose private String CODE_MODULE;
    @Expose private String CODE_STATUS;
    @Expose private String PHONE_ID;
    @Expose private String APP_VERSION;
    @Expose private String PHONE_MODEL;
    @Expose private String PHONE_VERSION;
    @Expose private String APP_ID;
    @Expose private String APP_STAGE;
    @Expose private String ENV_HOST;
    @Expose private String ENV_SN;
    @Expose private String ENV_NAME;
    /**
     * Not exposed, so it never appears in the payload; it only gates Send and starts as false.
     */
    private boolean isSend = false;

    /**
     * Returns at once because the network call runs on a new thread, so the caller never sees the
     * server's answer or an IOException.
     */
    public void Send (){
        if (isSend){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // excludeFieldsWithoutExposeAnnotation leaves out isSend and any unannotated
                    // field.
                    String msg = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(ReportSinglton.report);
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(JSON, msg);
                    Request request = new Request.Builder()
                            .url("https://reporting.vendor.example/")
                            .post(body)
                            .build();
                    try {
                        // execute blocks only this worker thread until the server answers; the
                        // body is then read in full and discarded.
                        Response response = client.newCall(request).execute();
                        response.body().string();
                    } catch (IOException e) {
                        // Network failures are only printed, with no retry or callback.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Setter names differ from the JSON keys they fill: this one fills APP_VERSION, setClientOs
     * fills PHONE_VERSION and setMobilApi fills APP_ID. A null argument clears the field, and Gson
     * omits null fields by default.
     */
    public Report setClientAppVersion(@Nullable String clientAppVersion) {
        this.APP_VERSION = clientAppVersion;
        return this;
    }

    public Report setClientDeviceName(@Nullable String clientDeviceName) {
        this.PHONE_MODEL = clientDeviceName;
        return this;
    }

    public Report setClientOs(@Nullable String clientOs) {
        this.PHONE_VERSION = clientOs;
        return this;
    }

    public Report setCodeStatus(@Nullable String codeStatus) {
        this.CODE_STATUS = codeStatus;
        return this;
    }

    public Report setDeviceName(@Nullable String deviceName) {
        this.ENV_NAME = deviceName;
        return this;
    }

    public Report setDeviceSN(@Nullable String deviceSN) {
        this.ENV_SN = deviceSN;
        return this;
    }

    public Report setHost(@Nullable String host) {
        this.ENV_HOST = host;
        return this;
    }

    public Report setMessage(@Nullable String message) {
        this.CODE_MESSAGE = message;
        return this;
    }

    public Report setMobilApi(@Nullable String mobilApi) {
        this.APP_ID = mobilApi;
        return this;
    }

    public Report setModule(@Nullable String module) {
        this.CODE_MODULE = module;
        return this;
    }

    public Report setPhoneId(@Nullable String phoneId) {
        this.PHONE_ID = phoneId;
        return this;
    }

    public Report setProcedure(@Nullable String procedure) {
        this.CODE_PROCEDURE = procedure;
        return this;
    }

    public Report setReportId(@Nullable String reportId) {
        this.REPORT_ID = reportId;
        return this;
    }

    /**
     * Must be called with true before Send, otherwise Send is a no-op.
     */
    public Report setSend(@NotNull boolean send) {
        isSend = send;
        return this;
    }

    public Report setStage(@Nullable String stage) {
        this.APP_STAGE = stage;
        return this;
    }
}
