/*
 * Body of the cancel request sent by refundQr, which sets every field. The caller supplies the
 * ids, time, amount, QR id and tid; the operation type, description and RUB currency are fixed.
 * Fields map to snake_case JSON keys through @SerializedName, and the same request id also goes
 * out as the RqUID header.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class QrRefundRequest {
    @SerializedName("auth_code")
    private String authCode;
    /**
     * The Integer amount is passed through unchanged from refundQr's cancelOperationSum. The bean
     * does no range or sign check, so any value, zero included, is serialized as is.
     */
    @SerializedName("cancel_operation_sum")
    private Integer cancelOperationSum;
    @SerializedName("id_qr")
    private String idQr;
    /**
     * Set by refundQr from Currency.RUB.getCode(), not from any caller argument.
     */
    @SerializedName("operation_currency")
    private String operationCurrency;
    @SerializedName("operation_description")
    private String operationDescription;
    @SerializedName("operation_id")
    private String operationId;
    /**
     * refundQr always sets this to the fixed text REFUND, though the bean itself accepts any
     * string.
     */
    @SerializedName("operation_type")
    private String operationType;
    @SerializedName("order_id")
    private String orderId;
    /**
     * rq_tm is written in the Date format of the serializing Gson instance.
     */
    @SerializedName("rq_tm")
    private Date requestTime;
    @SerializedName("rq_uid")
    private String requestUid;
    @SerializedName("tid")
    private String tid;

    public String getAuthCode() {
        return authCode;
    }

    public Integer getCancelOperationSum() {
        return cancelOperationSum;
    }

    public String getIdQr() {
        return idQr;
    }

    public String getOperationCurrency() {
        return operationCurrency;
    }

    public String getOperationDescription() {
        return operationDescription;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getOrderId() {
        return orderId;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public String getRequestUid() {
        return requestUid;
    }

    public String getTid() {
        return tid;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setCancelOperationSum(Integer cancelOperationSum) {
        this.cancelOperationSum = cancelOperationSum;
    }

    public void setIdQr(String idQr) {
        this.idQr = idQr;
    }

    public void setOperationCurrency(String operationCurrency) {
        this.operationCurrency = operationCurrency;
    }

    public void setOperationDescription(String operationDescription) {
        this.operationDescription = operationDescription;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    public void setRequestUid(String requestUid) {
        this.requestUid = requestUid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
