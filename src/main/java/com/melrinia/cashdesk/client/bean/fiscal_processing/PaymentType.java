package com.melrinia.cashdesk.client.bean.fiscal_processing;

/**
 * Ways a receipt is paid, as keys of its payment amounts.
 */
public enum PaymentType {
    CASH, CARD, PREPAY, POSTPAY, OTHER
}
