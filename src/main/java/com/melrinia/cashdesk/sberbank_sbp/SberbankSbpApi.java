/*
 * Declares the Retrofit endpoints for the QR order service: an OAuth token request, order
 * creation, status lookup, cancellation and revocation. Each method only returns a Retrofit Call,
 * which the caller must execute. Every call sends an authorization value, an accept value and a
 * request id header. The token call posts form fields, and the others post a JSON body.
 */
package com.melrinia.cashdesk.sberbank_sbp;

import com.melrinia.cashdesk.sberbank_sbp.bean.AuthResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrCreateRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrCreateResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrGetResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrGetStatusRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrRefundRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrRefundResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrRevocationRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrRevocationResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.SbpCreateRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.SbpRefundRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.SbpRefundResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Paths have no leading slash, so Retrofit resolves them relative to the instance's base URL.
 * Bodies and replies are converted by whatever converter that Retrofit instance was built with.
 */
public interface SberbankSbpApi {
    @FormUrlEncoded
    @POST("tokens/v3/oauth")
    Call<AuthResponse> auth(@Header("authorization") String authorization,
                            @Header("rquid") String requestUid,
                            @Header("accept") String accept,
                            @Field("grant_type") String grantType,
                            @Field("scope") String scope);

    /**
     * Both creation methods post to the same path and differ only in the body type, so the request
     * class alone decides which JSON fields are sent.
     */
    @POST("qr/order/v3/creation")
    Call<QrCreateResponse> registerSbp(@Header("authorization") String authorization,
                                       @Header("accept") String accept,
                                       @Header("RqUID") String requestUid,
                                       @Body() SbpCreateRequest request);

    /**
     * The protocol class fills this body without the extra member id that it sets on
     * SbpCreateRequest.
     */
    @POST("qr/order/v3/creation")
    Call<QrCreateResponse> registerQr(@Header("authorization") String authorization,
                                      @Header("accept") String accept,
                                      @Header("RqUID") String requestUid,
                                      @Body() QrCreateRequest request);

    /**
     * The status lookup is a POST, and the order identifiers travel in the JSON body rather than
     * in the URL.
     */
    @POST("qr/order/v3/status")
    Call<QrGetResponse> getQrStatus(@Header("authorization") String authorization,
                                    @Header("accept") String accept,
                                    @Header("RqUID") String requestUid,
                                    @Body() QrGetStatusRequest request);

    /**
     * refundQr and refundSbp share this cancel path and differ only in request and response types.
     * Unlike the other JSON calls, the caller passes the content-type value explicitly.
     */
    @POST("qr/order/v3/cancel")
    Call<QrRefundResponse> refundQr(@Header("authorization") String authorization,
                                    @Header("accept") String accept,
                                    @Header("content-type") String contentType,
                                    @Header("RqUID") String requestUid,
                                    @Body() QrRefundRequest request);

    @POST("qr/order/v3/cancel")
    Call<SbpRefundResponse> refundSbp(@Header("authorization") String authorization,
                                      @Header("accept") String accept,
                                      @Header("content-type") String contentType,
                                      @Header("RqUID") String requestUid,
                                      @Body() SbpRefundRequest request);

    /**
     * Revocation has its own path and, unlike cancel, takes no content-type parameter.
     */
    @POST("qr/order/v3/revocation")
    Call<QrRevocationResponse> revocationQr(@Header("authorization") String authorization,
                                            @Header("accept") String accept,
                                            @Header("RqUID") String requestUid,
                                            @Body() QrRevocationRequest request);
}
