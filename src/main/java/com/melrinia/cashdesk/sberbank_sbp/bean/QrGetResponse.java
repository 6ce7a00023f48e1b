/*
 * Carries the parsed reply of the status call: the order's state, its QR id and member id, and the
 * list of operations performed on it. Like the creation reply, it holds error_code and
 * error_description alongside the data. getQrStatus returns it without checking those two fields,
 * so callers must read them.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class QrGetResponse {
    @SerializedName("error_code")
    private String errorCode;
    @SerializedName("error_description")
    private String errorDescription;
    @SerializedName("id_qr")
    private String idQr;
    /**
     * The JSON key mid is exposed under the name memberId.
     */
    @SerializedName("mid")
    private String memberId;
    @SerializedName("order_id")
    private String orderId;
    /**
     * Each entry is a QrGetStatusResponseParamItem. Gson leaves absent keys null, so a reply
     * without this key yields null rather than an empty list.
     */
    @SerializedName("order_operation_params")
    private List<QrGetStatusResponseParamItem> orderOperationParams;
    @SerializedName("order_state")
    private String orderState;
    /**
     * Parsed as a Date, so the text form it accepts depends on the Gson date setup, as with the
     * other response beans.
     */
    @SerializedName("rq_tm")
    private Date requestTime;
    @SerializedName("rq_uid")
    private String requestUid;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getIdQr() {
        return idQr;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<QrGetStatusResponseParamItem> getOrderOperationParams() {
        return orderOperationParams;
    }

    public String getOrderState() {
        return orderState;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public String getRequestUid() {
        return requestUid;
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

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderOperationParams(List<QrGetStatusResponseParamItem> orderOperationParams) {
        this.orderOperationParams = orderOperationParams;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    public void setRequestUid(String requestUid) {
        this.requestUid = requestUid;
    }
}
