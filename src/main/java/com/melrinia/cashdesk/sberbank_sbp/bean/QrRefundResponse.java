/*
 * Holds the reply to a refund call on a QR order, filled by Gson from JSON; each @SerializedName
 * annotation maps one snake_case key onto a camelCase field. Success data (order, operation,
 * amount, rrn, tid, auth code) and error data share this one object. Any key the reply omits
 * leaves its field null. Setters store values without checks, so an instance can also be built by
 * hand without JSON.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class QrRefundResponse {

    /**
     * Uses the same rq_uid key as the request beans, so a caller can compare this value with the
     * one it sent.
     */
    @SerializedName("rq_uid")
    private String requestUid;
    /**
     * Gson turns rq_tm into a Date through the date settings of the Gson instance doing the
     * parsing. A string that does not fit those settings makes the whole parse throw; it does not
     * leave this field null.
     */
    @SerializedName("rq_tm")
    private Date requestTime;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("order_status")
    private String orderStatus;
    @SerializedName("id_qr")
    private String idQr;
    @SerializedName("operation_id")
    private String operationId;
    @SerializedName("operation_type")
    private String operationType;
    /**
     * Kept as a String, unlike the Integer sums in the request beans. Gson therefore accepts
     * either a JSON number or a JSON string here, and the value must be parsed before any
     * arithmetic.
     */
    @SerializedName("operation_sum")
    private String operationSum;
    @SerializedName("operation_currency")
    private String operationCurrency;
    @SerializedName("operation_date_time")
    private Date operationDateTime;
    @SerializedName("rrn")
    private String rrn;
    @SerializedName("tid")
    private String tid;
    @SerializedName("auth_code")
    private String authCode;
    /**
     * A null errorCode only means the reply carried no error_code key. The error fields sit beside
     * the success fields and nothing here chooses between them.
     */
    @SerializedName("error_code")
    private String errorCode;
    @SerializedName("error_description")
    private String errorDescription;

    /**
     * Getters return the stored references directly, so a returned Date is the same mutable object
     * held here.
     */
    public String getAuthCode() {
        return authCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getIdQr() {
        return idQr;
    }

    public String getOperationCurrency() {
        return operationCurrency;
    }

    public Date getOperationDateTime() {
        return operationDateTime;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getOperationSum() {
        return operationSum;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public String getRequestUid() {
        return requestUid;
    }

    public String getRrn() {
        return rrn;
    }

    public String getTid() {
        return tid;
    }

    /**
     * Setters assign without validation or copying; for example, setOperationSum("abc") is stored
     * exactly as given.
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setIdQr(String idQr) {
        this.idQr = idQr;
    }

    public void setOperationCurrency(String operationCurrency) {
        this.operationCurrency = operationCurrency;
    }

    public void setOperationDateTime(Date operationDateTime) {
        this.operationDateTime = operationDateTime;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public void setOperationSum(String operationSum) {
        this.operationSum = operationSum;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    public void setRequestUid(String requestUid) {
        this.requestUid = requestUid;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
