/*
 * Carries the body of a QR order creation request. It is built through setters and written as JSON
 * by Gson, whose @SerializedName annotations give each field its snake_case wire key. Nothing is
 * checked when values are set, so an unset field reaches Gson as null. The amount is an Integer,
 * and the line items travel as a list under order_params_type.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class SbpCreateRequest {

    @SerializedName("rq_uid")
    private String requestUid;
    /**
     * Both Date fields, rq_tm and order_create_date, are written in whatever format the
     * serializing Gson instance is configured with, so that configuration decides their wire
     * shape.
     */
    @SerializedName("rq_tm")
    private Date requestTime;
    @SerializedName("member_id")
    private String memberId;
    @SerializedName("sbp_member_id")
    private String sbpMemberId;
    @SerializedName("order_number")
    private String orderNumber;
    @SerializedName("order_create_date")
    private Date orderCreateDate;
    /**
     * This is a boxed Integer, so an unset sum is null. By default Gson leaves null fields out of
     * the JSON rather than sending 0. The class does not fix the unit of the amount.
     */
    @SerializedName("order_sum")
    private Integer orderSum;
    /**
     * The list reference is stored as given, so changes made to the caller's list after
     * setOrderParamsType still appear when the object is serialized. An empty list serializes as
     * [].
     */
    @SerializedName("order_params_type")
    private List<QrOrderItem> orderParamsType;
    @SerializedName("currency")
    private String currency;
    @SerializedName("description")
    private String description;
    @SerializedName("id_qr")
    private String idQr;

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getIdQr() {
        return idQr;
    }

    public String getMemberId() {
        return memberId;
    }

    public Date getOrderCreateDate() {
        return orderCreateDate;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Returns the held list itself, so adding items to the returned list changes this request.
     */
    public List<QrOrderItem> getOrderParamsType() {
        return orderParamsType;
    }

    public Integer getOrderSum() {
        return orderSum;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public String getRequestUid() {
        return requestUid;
    }

    public String getSbpMemberId() {
        return sbpMemberId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIdQr(String idQr) {
        this.idQr = idQr;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setOrderCreateDate(Date orderCreateDate) {
        this.orderCreateDate = orderCreateDate;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setOrderParamsType(List<QrOrderItem> orderParamsType) {
        this.orderParamsType = orderParamsType;
    }

    public void setOrderSum(Integer orderSum) {
        this.orderSum = orderSum;
    }

    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    public void setRequestUid(String requestUid) {
        this.requestUid = requestUid;
    }

    public void setSbpMemberId(String sbpMemberId) {
        this.sbpMemberId = sbpMemberId;
    }
}
