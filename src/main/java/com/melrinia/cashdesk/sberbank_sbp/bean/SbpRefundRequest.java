/*
 * Describes a refund request on a QR order, assembled through setters and serialized by Gson under
 * the snake_case keys named in its annotations. It carries the operation and order identifiers,
 * the amount to cancel as an Integer, a currency and description, and terminal and authorization
 * values. Setters neither validate nor copy, so each field holds exactly what was last set.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SbpRefundRequest {

    @SerializedName("rq_uid")
    private String requestUid;
    @SerializedName("rq_tm")
    private Date requestTime;
    /**
     * The operation fields are free-form strings; nothing in this class restricts which values are
     * sent.
     */
    @SerializedName("operation_id")
    private String operationId;
    @SerializedName("operation_type")
    private String operationType;
    @SerializedName("order_id")
    private String orderId;
    /**
     * This is a boxed Integer; left unset it is null and, under Gson's default settings, dropped
     * from the JSON instead of sent as 0. The refund replies carry operation_sum as a String, so
     * comparing the two requires a parse.
     */
    @SerializedName("cancel_operation_sum")
    private Integer cancelOperationSum;
    //Код валюты.
    @SerializedName("operation_currency")
    private String operationCurrency;
    @SerializedName("operation_description")
    private String operationDescription;
    @SerializedName("id_qr")
    private String idQr;
    @SerializedName("sbp_payer_id")
    private String sbpPayerId;
    /**
     * tid and auth_code use the same keys in the refund replies, so values read from a reply can
     * be copied here unchanged.
     */
    @SerializedName("tid")
    private String tid;
    @SerializedName("auth_code")
    private String authCode;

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

    public String getSbpPayerId() {
        return sbpPayerId;
    }

    public String getTid() {
        return tid;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Accepts any Integer, including zero or negative amounts; no range check happens before
     * serialization.
     */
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

    public void setSbpPayerId(String sbpPayerId) {
        this.sbpPayerId = sbpPayerId;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
