/*
 * Describes one entry of the order_operation_params list in a status reply. It carries the
 * operation's type, amount, currency, time, response code and description, plus identifiers such
 * as auth_code, operation_id and rrn. Gson fills it field by field from the JSON keys named in
 * @SerializedName.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class QrGetStatusResponseParamItem {
    /**
     * auth_code and operation_id have the same JSON names and String type as the matching fields
     * of QrRefundRequest, so they can be passed to refundQr unchanged.
     */
    @SerializedName("auth_code")
    private String authCode;
    @SerializedName("client_name")
    private String clientName;
    /**
     * mid is exposed as memberId, the same naming QrGetResponse uses.
     */
    @SerializedName("mid")
    private String memberId;
    @SerializedName("operation_currency")
    private String operationCurrency;
    /**
     * Parsed as a Date, so the text form it accepts depends on the Gson date setup.
     */
    @SerializedName("operation_date_time")
    private Date operationDateTime;
    @SerializedName("operation_id")
    private String operationId;
    /**
     * operation_sum arrives as a String, while QrRefundRequest sends cancel_operation_sum as an
     * Integer. Code that passes this amount to a refund must convert it and handle text that is
     * not numeric.
     */
    @SerializedName("operation_sum")
    private String operationSum;
    @SerializedName("operation_type")
    private String operationType;
    /**
     * Kept as raw strings; nothing here maps the response code or description to an outcome.
     */
    @SerializedName("response_code")
    private String responseCode;
    @SerializedName("response_desc")
    private String responseDesc;
    @SerializedName("rrn")
    private String rrn;

    public String getAuthCode() {
        return authCode;
    }

    public String getClientName() {
        return clientName;
    }

    public String getMemberId() {
        return memberId;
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

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseDesc() {
        return responseDesc;
    }

    public String getRrn() {
        return rrn;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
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

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseDesc(String responseDesc) {
        this.responseDesc = responseDesc;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }
}
