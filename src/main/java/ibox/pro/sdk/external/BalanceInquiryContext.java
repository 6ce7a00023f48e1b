/*
 * Serializable holder of acquirer code, currency and reader data for a BalanceOperation, with
 * setters that return this for chaining. BalanceOperation reads acquirer and currency from it.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;

/**
 * No explicit serialVersionUID, so the JVM derives one from the class shape.
 */
class BalanceInquiryContext implements Serializable {

    private String acquirerCode;
    private PaymentController.Currency currency;
    private String readerData;

    String getAcquirerCode() {
        return acquirerCode;
    }

    BalanceInquiryContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }

    PaymentController.Currency getCurrency() {
        return currency;
    }

    BalanceInquiryContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    String getReaderData() {
        return readerData;
    }

    BalanceInquiryContext setReaderData(String readerData) {
        this.readerData = readerData;
        return this;
    }
}
