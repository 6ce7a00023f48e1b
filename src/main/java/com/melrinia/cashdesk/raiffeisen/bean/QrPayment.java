package com.melrinia.cashdesk.raiffeisen.bean;

/**
 * Payment state of a registered QR. code is "SUCCESS" when the query itself succeeded;
 * paymentStatus is NO_INFO, IN_PROGRESS, SUCCESS, DECLINED or ERROR; order is the order id the QR
 * was registered with.
 */
public class QrPayment {
    private String code;
    private String message;
    private String qrId;
    private String paymentStatus;
    private String order;
    private String transactionId;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getQrId() {
        return qrId;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getOrder() {
        return order;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
