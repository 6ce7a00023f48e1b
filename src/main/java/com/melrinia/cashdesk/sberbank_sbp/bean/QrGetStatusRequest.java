/*
 * Request body for the status call. getQrStatus fills it with the request id and time plus three
 * order identifiers, each written under its snake_case JSON key.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class QrGetStatusRequest {
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("partner_order_number")
    private String partnerOrderNumber;
    /**
     * rq_tm is written in whatever format the serializing Gson instance uses for Date.
     */
    @SerializedName("rq_tm")
    private Date requestTime;
    /**
     * Holds the same value that getQrStatus also sends as the RqUID header.
     */
    @SerializedName("rq_uid")
    private String requestUid;
    @SerializedName("tid")
    private String tid;

    public String getOrderId() {
        return orderId;
    }

    public String getPartnerOrderNumber() {
        return partnerOrderNumber;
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

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPartnerOrderNumber(String partnerOrderNumber) {
        this.partnerOrderNumber = partnerOrderNumber;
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
