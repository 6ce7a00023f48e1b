package com.melrinia.cashdesk.raiffeisen.bean;

/**
 * State of a refund. code is "SUCCESS" when the query itself succeeded; refundStatus is
 * IN_PROGRESS, COMPLETED or DECLINED.
 */
public class QrRefundResponse {
    private String code;
    private String message;
    private String refundStatus;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getRefundStatus() {
        return refundStatus;
    }
}
