/*
 * Wraps the Retrofit API into blocking calls. Each call gets a bearer token for its scope, fills a
 * request bean, executes it synchronously and returns the parsed body. One token and the time it
 * was received are cached in the instance and shared by all operations. Calls with the same scope
 * reuse that token, while a call with a different scope fetches a new one and replaces the cache.
 * A non-success HTTP reply becomes an IOException holding the error body text, except during the
 * token fetch, which throws RuntimeException.
 */
package com.melrinia.cashdesk.sberbank_sbp;

import com.melrinia.cashdesk.hardware.common.model.Currency;
import com.melrinia.cashdesk.sberbank_sbp.bean.AuthResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrCreateRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrCreateResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrGetResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrGetStatusRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrOrderItem;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrRefundRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrRefundResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrRevocationRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrRevocationResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.RequestScope;
import com.melrinia.cashdesk.sberbank_sbp.bean.SberbankSbpUtils;
import com.melrinia.cashdesk.sberbank_sbp.bean.SbpCreateRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.SbpRefundRequest;
import com.melrinia.cashdesk.sberbank_sbp.bean.SbpRefundResponse;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;

public class SberbankSbpProtocol {

    /**
     * Created once in the constructor from the base URL, certificate bytes, password and logger.
     * Every request reaches the API through its httpServiceApi().
     */
    private final HttpSource source;
    private final String clientId;
    /**
     * Sent verbatim as the authorization header of the token request only; operation calls send
     * the bearer token instead.
     */
    private final String authToken;

    /**
     * The last token reply and the epoch-millisecond time it was received. Both stay null until
     * the first successful token fetch, and each later fetch overwrites both.
     */
    private AuthResponse token = null;
    private Long tokenTime = null;

    /**
     * The first token is not requested here but lazily, by the first operation call.
     */
    public SberbankSbpProtocol(String baseUrl,
                               byte[] certificate,
                               char[] password,
                               HttpLoggingInterceptor.Logger logger,
                               String clientId,
                               String authToken) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        this.clientId = clientId;
        source = new HttpSource(baseUrl, certificate, password, logger);
        this.authToken = authToken;
    }

    /**
     * Returns "Bearer " plus the access token. The cache check adds token.getExpiresIn() directly
     * to the millisecond timestamp. With tokenTime 1,000,000 and expiresIn 60, a call at 1,000,059
     * reuses the token and one at 1,000,060 fetches a new one. A scope mismatch refetches, so
     * alternating CREATE and GET_STATUS calls request a token each time.
     */
    private String getBearerToken(String scope) throws IOException {
        // Reuse the cached token while it has the same scope and has not expired
        if (token != null && scope.equals(token.getScope())
                && new Date().getTime() < tokenTime + token.getExpiresIn()) {
            return "Bearer " + token.getAccessToken();
        }

        // The token request gets its own id from SberbankSbpUtils.generateUid(), separate from the
        // operation's requestUid.
        Response<AuthResponse> response = source.httpServiceApi()
                .auth(
                        authToken,
                        SberbankSbpUtils.generateUid(),
                        "application/json",
                        "client_credentials",
                        scope
                )
                .execute();

        // This failure is unchecked, so it propagates past callers that handle only IOException.
        // The cache keeps its previous token.
        if (!response.isSuccessful())
            throw new RuntimeException("Ошибка авторизации: " + response.raw());

        token = response.body();
        // The time is taken after the reply arrives, so the validity window is measured from
        // receipt, not from when the request was sent.
        tokenTime = new Date().getTime();
        return "Bearer " + response.body().getAccessToken();
    }

    public QrCreateResponse registerSbp(String requestUid,
                                        Date requestTime,
                                        String memberId,
                                        String orderNumber,
                                        Date orderCreateDate,
                                        List<QrOrderItem> orderParamsType,
                                        String idQr,
                                        Integer orderSum) throws IOException {
        // The token is fetched before the body is built, so a token failure stops the call before
        // any order request is sent.
        String token = getBearerToken(RequestScope.CREATE.getScope());

        SbpCreateRequest request = new SbpCreateRequest();
        request.setRequestUid(requestUid);
        request.setRequestTime(requestTime);
        request.setMemberId(memberId);
        request.setOrderNumber(orderNumber);
        request.setOrderCreateDate(orderCreateDate);
        request.setOrderParamsType(orderParamsType);
        request.setIdQr(idQr);
        request.setOrderSum(orderSum);
        // Currency is fixed to the RUB code whatever the caller wants, and orderSum goes out
        // exactly as given.
        request.setCurrency(Currency.RUB.getCode());
        // This fixed member id is set only on the SbpCreateRequest path; register() does not set
        // it.
        request.setSbpMemberId("100000000111");

        // The caller's requestUid is used both as the RqUID header and inside the body, so the two
        // always match.
        Response<QrCreateResponse> response = source.httpServiceApi()
                .registerSbp(token, "application/json", requestUid, request)
                .execute();

        // On failure the error body is read as text and becomes the exception message, and no
        // response body is returned.
        if (!response.isSuccessful()) {
            throw new IOException(response.errorBody().string());
        }

        return response.body();
    }

    public QrCreateResponse register(String requestUid,
                                     Date requestTime,
                                     String memberId,
                                     String orderNumber,
                                     Date orderCreateDate,
                                     List<QrOrderItem> orderParamsType,
                                     String idQr,
                                     Integer orderSum) throws IOException {
        // Same flow as registerSbp but with QrCreateRequest and without the fixed member id.
        String token = getBearerToken(RequestScope.CREATE.getScope());

        QrCreateRequest request = new QrCreateRequest();
        request.setRequestUid(requestUid);
        request.setRequestTime(requestTime);
        request.setMemberId(memberId);
        request.setOrderNumber(orderNumber);
        request.setOrderCreateDate(orderCreateDate);
        request.setOrderParamsType(orderParamsType);
        request.setIdQr(idQr);
        request.setOrderSum(orderSum);
        request.setCurrency(Currency.RUB.getCode());


        Response<QrCreateResponse> response = source.httpServiceApi()
                .registerQr(token, "application/json", requestUid, request)
                .execute();

        if (!response.isSuccessful()) {
            throw new IOException(response.errorBody().string());
        }

        return response.body();
    }

    public QrGetResponse getQrStatus(String requestUid,
                                     Date requestTime,
                                     String orderId,
                                     String partnerOrderNumber,
                                     String tid) throws IOException {
        // All three identifiers are copied as given, and none is checked here.
        String token = getBearerToken(RequestScope.GET_STATUS.getScope());

        QrGetStatusRequest request = new QrGetStatusRequest();
        request.setRequestUid(requestUid);
        request.setRequestTime(requestTime);

        request.setOrderId(orderId);
        request.setTid(tid);
        request.setPartnerOrderNumber(partnerOrderNumber);


        Response<QrGetResponse> response = source.httpServiceApi()
                .getQrStatus(token, "application/json", requestUid, request)
                .execute();

        if (!response.isSuccessful()) {
            throw new IOException(response.errorBody().string());
        }

        return response.body();
    }

    public QrRefundResponse refundQr(String requestUid,
                                     Date requestTime,
                                     String orderId,
                                     Integer cancelOperationSum,
                                     String operationId,
                                     String authCode,
                                     String idQr,
                                     String tid) throws IOException {
        // Uses the REFUND scope. Because the cache holds a single token, a refund right after a
        // create or status call triggers a new token request.
        String token = getBearerToken(RequestScope.REFUND.getScope());

        QrRefundRequest request = new QrRefundRequest();
        request.setRequestUid(requestUid);
        request.setRequestTime(requestTime);

        request.setOrderId(orderId);

        // Operation type and description are fixed, so this method can only issue refunds. The
        // amount sent is cancelOperationSum as passed.
        request.setOperationType("REFUND");
        request.setOperationId(operationId);
        request.setAuthCode(authCode);
        request.setIdQr(idQr);
        request.setTid(tid);
        request.setCancelOperationSum(cancelOperationSum);
        request.setOperationCurrency(Currency.RUB.getCode());

        request.setOperationDescription("Возврат");


        // Both cancel calls pass application/json explicitly as the content-type value.
        Response<QrRefundResponse> response = source.httpServiceApi()
                .refundQr(token, "application/json", "application/json", requestUid, request)
                .execute();

        if (!response.isSuccessful()) {
            throw new IOException(response.errorBody().string());
        }

        return response.body();
    }

    public SbpRefundResponse refundSbp(String requestUid,
                                     Date requestTime,
                                     String orderId,
                                     Integer cancelOperationSum,
                                     String operationId,
                                     String authCode,
                                     String idQr,
                                     String tid) throws IOException {
        // Same field-by-field fill as refundQr. Only the request and response classes differ, and
        // they select the refundSbp endpoint method on the shared cancel path.
        String token = getBearerToken(RequestScope.REFUND.getScope());

        SbpRefundRequest request = new SbpRefundRequest();
        request.setRequestUid(requestUid);
        request.setRequestTime(requestTime);

        request.setOrderId(orderId);

        request.setOperationType("REFUND");
        request.setOperationId(operationId);
        request.setAuthCode(authCode);
        request.setIdQr(idQr);
        request.setTid(tid);
        request.setCancelOperationSum(cancelOperationSum);
        request.setOperationCurrency(Currency.RUB.getCode());

        request.setOperationDescription("Возврат");


        Response<SbpRefundResponse> response = source.httpServiceApi()
                .refundSbp(token, "application/json", "application/json", requestUid, request)
                .execute();

        if (!response.isSuccessful()) {
            throw new IOException(response.errorBody().string());
        }

        return response.body();
    }

    public QrRevocationResponse revocationQr(String requestUid,
                                             Date requestTime,
                                             String orderId) throws IOException {
        // Revocation sends only the request id, the time and the order id, under the REVOCATION
        // scope.
        String token = getBearerToken(RequestScope.REVOCATION.getScope());

        QrRevocationRequest request = new QrRevocationRequest();
        request.setRequestUid(requestUid);
        request.setRequestTime(requestTime);

        request.setOrderId(orderId);

        Response<QrRevocationResponse> response = source.httpServiceApi()
                .revocationQr(token, "application/json", requestUid, request)
                .execute();

        if (!response.isSuccessful()) {
            throw new IOException(response.errorBody().string());
        }

        return response.body();
    }

}
