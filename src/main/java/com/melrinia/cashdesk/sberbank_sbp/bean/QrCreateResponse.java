/*
 * Holds the parsed reply to an order creation, whichever of the two creation calls produced it.
 * Gson maps each snake_case JSON key to a field through @SerializedName. Success and failure share
 * this shape, with error_code and error_description alongside the order fields. The protocol
 * returns a successful HTTP reply without checking them, so callers must read them themselves.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class QrCreateResponse {
    @SerializedName("error_code")
    private String errorCode;
    @SerializedName("error_description")
    private String errorDescription;
    /**
     * order_form_url is kept as a plain string, and nothing here parses or validates it.
     */
    @SerializedName("order_form_url")
    private String orderFormUrl;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("order_number")
    private String orderNumber;
    @SerializedName("order_state")
    private String orderState;
    /**
     * rq_tm maps to a Date, so the text form it accepts depends on the date format of the Gson
     * instance doing the parsing.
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

    public String getOrderFormUrl() {
        return orderFormUrl;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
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

    public void setOrderFormUrl(String orderFormUrl) {
        this.orderFormUrl = orderFormUrl;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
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
