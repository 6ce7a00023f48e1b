/*
 * Pairs two optional strings, read from or written as JSON under sbp_merchant_name and
 * sbp_cancel_operation_id through Gson. The accessors store and return them unchanged, and an
 * absent key leaves its field null.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

public class SbpOperationParams {
    @SerializedName("sbp_merchant_name")
    private String sbpMerchantName;
    @SerializedName("sbp_cancel_operation_id")
    private String sbpCancelOperationId;

    public String getSbpCancelOperationId() {
        return sbpCancelOperationId;
    }

    public String getSbpMerchantName() {
        return sbpMerchantName;
    }

    public void setSbpCancelOperationId(String sbpCancelOperationId) {
        this.sbpCancelOperationId = sbpCancelOperationId;
    }

    public void setSbpMerchantName(String sbpMerchantName) {
        this.sbpMerchantName = sbpMerchantName;
    }
}
