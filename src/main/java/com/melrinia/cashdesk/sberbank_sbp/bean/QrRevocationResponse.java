/*
 * Holds the reply to a QR order revocation, filled by Gson from JSON under the snake_case keys
 * named in each annotation. It carries the request echo, order id and state, and optional error
 * fields. Absent keys leave their fields null, and setters store values unchanged.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class QrRevocationResponse {
    @SerializedName("rq_uid")
    private String requestUid;
    @SerializedName("rq_tm")
    private Date requestTime;
    @SerializedName("order_id")
    private String orderId;
    /**
     * Read from order_state, a different key from the order_status used by the refund replies. A
     * body that only has order_status leaves this field null.
     */
    @SerializedName("order_state")
    private String orderState;
    @SerializedName("error_code")
    private String errorCode;
    @SerializedName("error_description")
    private String errorDescription;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getOrderId() {
        return orderId;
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

    public void setOrderId(String orderId) {
        this.orderId = orderId;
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
