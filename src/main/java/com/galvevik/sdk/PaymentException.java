/*
 * Payment-specific SdkException. Only the constructor that takes a PaymentError stores one, and it
 * passes no message or cause; the other three leave getPaymentError returning null.
 */
package com.galvevik.sdk;

public class PaymentException extends SdkException {

    private PaymentController.PaymentError paymentError;

    public PaymentException(String detailMessage) {
        super(detailMessage);
    }

    public PaymentController.PaymentError getPaymentError(){
        return paymentError;
    }

    public PaymentException(Throwable throwable) {
        super(throwable);
    }

    public PaymentException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PaymentException(PaymentController.PaymentError paymentError) {
        this.paymentError = paymentError;
    }
}
