/*
 * Holds one line's values through setters only, with no getters; each setter stores its argument
 * as given, null included.
 */
package com.melrinia.cashdesk.client.bean.fiscal_processing;

import com.melrinia.cashdesk.client.bean.PaymentSubjectDto;

import java.math.BigDecimal;

/**
 * A receipt line sent for registration: name, discounted price, quantity, VAT, subject and
 * calculation method.
 */
public class ReceiptItem {

    private String name;

    /**
     * Price and quantity are BigDecimal, so fractional quantities such as 0.5 kg keep their exact
     * decimal value.
     */
    private BigDecimal price;

    private BigDecimal quantity;

    private Vat vat;

    /**
     * A code with no constant makes fromCode return null, and the setter stores that null
     * unchanged.
     */
    private PaymentSubjectDto paymentSubject;

    private CalculationMethod calculationMethod;

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public void setVat(Vat vat) {
        this.vat = vat;
    }

    public void setPaymentSubject(PaymentSubjectDto paymentSubject) {
        this.paymentSubject = paymentSubject;
    }

    public void setCalculationMethod(CalculationMethod calculationMethod) {
        this.calculationMethod = calculationMethod;
    }
}
