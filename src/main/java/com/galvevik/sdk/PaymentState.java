/*
 * Serializable holder for a reversal's options: reverse action, amount, currency, receipt
 * contacts, extra data and a bitmask of allowed card input methods. PaymentRequest reads it while
 * building requests, and fills in the currency and amount from the transaction item when they are
 * unset.
 */
package com.galvevik.sdk;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentState implements Serializable {

    private String id;
    private String receiptEmail;
    private String receiptPhone;
    private PaymentController.ReverseAction reverseAction;
    private BigDecimal amount;
    private PaymentController.Currency currency;
    private String extra;
    private String extId;
    private String extTranData;
    private int ernCode;
    private boolean extFlag, extOption;
    private String extNote;
    private String reference;
    /**
     * Starts as CardInputMethod.All(), so every method whose flag lies in that mask is allowed by
     * default.
     */
    private int inputMethods = PaymentController.CardInputMethod.All();

    public PaymentState() {
    }

    public String getReference() {
        return reference;
    }

    public PaymentController.ReverseAction getReverseAction() {
        return reverseAction;
    }

    /**
     * Parsed anew on each call; blank or invalid JSON gives null rather than an exception.
     */
    public JSONObject getExtra() {
        JSONObject json = null;
        if (extra != null && extra.trim().length() > 0) {
            try {
                json = new JSONObject(extra);
            } catch (JSONException e) {
                json = null;
            }
        }
        return json;
    }

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public int getErnCode() {
        return ernCode;
    }

    public String getExtId() {
        return extId;
    }

    public String getExtTranData() {
        return extTranData;
    }

    public String getExtNote() {
        return extNote;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public String getReceiptPhone() {
        return receiptPhone;
    }

    public Double getAmountValue() {
        return getAmount() == null ? null : getAmount().doubleValue();
    }

    /**
     * When a currency is set, the amount is truncated toward zero to the currency's getE() places;
     * for example, 12.349 at scale 2 gives 12.34. Without a currency the raw value is returned.
     */
    public BigDecimal getAmount() {
        BigDecimal value = null;
        if (amount != null) {
            value = amount;
            if (currency != null) {
                value = value.setScale(currency.getE(), RoundingMode.DOWN);
            }
        }
        return value;
    }

    public String getId() {
        return id;
    }

    public boolean isExtOption() {
        return extOption;
    }

    public boolean isExtFlag() {
        return extFlag;
    }

    public void setReverseAction(PaymentController.ReverseAction reverseAction) {
        this.reverseAction = reverseAction;
    }

    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    /**
     * BigDecimal.valueOf uses the double's canonical decimal string, so 0.1 is stored as 0.1
     * rather than its binary expansion.
     */
    public void setAmount(Double amount) {
        if (amount != null) {
            this.amount = BigDecimal.valueOf(amount);
        } else {
            this.amount = null;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isInputMethodAllowed(PaymentController.CardInputMethod method) {
        // Every bit of the method's flag must be set in the mask, not just one of them.
        return (inputMethods & method.flag()) == method.flag();
    }
}
