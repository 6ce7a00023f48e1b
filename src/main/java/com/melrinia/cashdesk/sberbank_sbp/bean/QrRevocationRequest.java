/*
 * Holds the three revocation fields as a Gson bean; callers fill it through the setters, and it is
 * serialized under the snake_case names.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Body for the revocation call: the request UID and time and the order to revoke.
 */
public class QrRevocationRequest {
    @SerializedName("rq_uid")
    private String requestUid;
    /**
     * When sent through the Gson that HttpSource builds, this is written as second-precision UTC
     * text ending in a literal Z.
     */
    @SerializedName("rq_tm")
    private Date requestTime;
    @SerializedName("order_id")
    private String orderId;

    public String getRequestUid() {
        return requestUid;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setRequestUid(String requestUid) {
        this.requestUid = requestUid;
    }

    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
