/*
 * Carries every field of one payment request: amount and cash received, currency, method, allowed
 * card input methods, reader details, receipt contacts, product data, external ids, and flags such
 * as deferred and skipFiscalization. Public setters are for the host. Package-private ones,
 * several returning this for chaining, are filled in by transaction code such as
 * RequestTransaction. Amounts are kept as BigDecimal and truncated to the currency's exponent when
 * read, and toJson writes the whole request, reader state included, as one JSON object.
 */
package com.galvevik.sdk;

import com.galvevik.sdk.PaymentController.CardInputMethod;
import com.galvevik.sdk.PaymentController.Currency;
import com.galvevik.sdk.PaymentController.PaymentInputType;
import com.galvevik.sdk.PaymentController.PaymentMethod;
import com.galvevik.sdk.PaymentController.ReaderType;
import devices.ReaderInfo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionRequest2 implements Serializable {
    private String description;
    private int ern;
    private String imageFilePath;
    private PaymentInputType inputType;
    private boolean suppressSignatureWaiting;


    /**
     * Bitmask of allowed CardInputMethod flags: every method by default, only NFC after
     * setNfcOnly(true).
     */
    private int cardInputMethodFlags;
    private String acquirerCode;
    private BigDecimal amount;
    private BigDecimal amountCashGot;
    private String auxData;
    /**
     * Set to the current time by each setReader call, and written to JSON as epoch milliseconds.
     */
    private Date created;
    private Currency currency;
    protected PaymentMethod method;
    private String extId;
    private String extTranData;
    private Integer linkedCardId;
    private HashMap paymentProductImageData;
    private HashMap paymentProductTextData;
    private String receiptEmail;
    private String receiptPhone;
    private String readerData;
    private ReaderType readerType;
    private ReaderInfo readerInfo;
    private String transactionId;
    private String deferredInvoice;
    private String paymentProductCode;
    private boolean skipFiscalization;
    private boolean deferred;
    private String fiscalRouteProfile;

    TransactionRequest2 setDeferredInvoice(String deferredInvoice) {
        this.deferredInvoice = deferredInvoice;
        return this;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErn(int ern) {
        this.ern = ern;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    TransactionRequest2 setInputType(PaymentInputType inputType) {
        this.inputType = inputType;
        return this;
    }

    {
        // Defaults applied before any setter runs: zero amounts, the CARD method and every card
        // input method allowed. amount never becomes null, since setAmount always stores a value.
        this.amount = BigDecimal.ZERO;
        this.amountCashGot = this.amount;
        this.method = PaymentMethod.CARD;
        this.cardInputMethodFlags = CardInputMethod.All();

    }

    public TransactionRequest2 setMethod(PaymentMethod method) {
        this.method = method;
        // Switching to any method other than LINKED_CARD drops the stored linked card id, so
        // switching back later does not restore the old id.
        if (method != PaymentMethod.LINKED_CARD) {
            this.linkedCardId = null;
        }
        return this;
    }

    public void setNfcOnly(boolean nfcOnly) {
        // true narrows input to NFC and forces CARD; false widens input to all methods but leaves
        // the method as it was.
        if (nfcOnly) {
            this.cardInputMethodFlags = CardInputMethod.NFC.flag();
            this.setMethod(PaymentMethod.CARD);
        } else {
            this.cardInputMethodFlags = CardInputMethod.All();
        }
    }

    TransactionRequest2 setReader(ReaderType readerType, ReaderInfo readerInfo, String readerData) {
        this.readerType = readerType;
        this.readerInfo = readerInfo;
        this.readerData = readerData;
        // Each call restamps created, even when it is called with nulls, as reset does.
        this.created = new Date();
        return this;
    }

    void setTransactionIdValue(String transactionId) {
        this.transactionId = transactionId;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("VERSION", 6);
        json.put("CLASS", this.getClass().getCanonicalName());

        // The raw amounts are written with toPlainString and are not truncated by currency; a
        // value of 1E+3 comes out as "1000".
        json.put("amount", this.amount.toPlainString());
        json.put("amountCashGot", this.amountCashGot.toPlainString());
        json.put("currency", this.currency);
        json.put("description", this.description);
        json.put("transactionID", this.transactionId);
        json.put("imageFilePath", this.imageFilePath);
        json.put("method", this.method);
        json.put("cardInputMethodFlags", this.cardInputMethodFlags);
        json.put("linkedCardID", this.linkedCardId);
        json.put("acquirerCode", this.acquirerCode);
        json.put("receiptEmail", this.receiptEmail);
        json.put("receiptPhone", this.receiptPhone);
        json.put("paymentProductCode", this.paymentProductCode);
        json.put("paymentProductTextData", paymentProductTextData == null ? null : new JSONObject(this.paymentProductTextData));
        json.put("paymentProductImageData", paymentProductImageData == null ? null : new JSONObject(this.paymentProductImageData));
        json.put("auxData", this.auxData);
        json.put("extID", this.extId);
        json.put("extTranData", this.extTranData);
        json.put("ern", ern);
        json.put("suppressSignatureWaiting", suppressSignatureWaiting);
        json.put("skipFiscalization", skipFiscalization);
        json.put("fiscalRouteProfile", fiscalRouteProfile);
        json.put("deferred", deferred);


        // org.json removes a key whose value is null, so unset fields, such as the reader fields
        // before setReader, are absent from the output.
        json.put("inputType", this.inputType);
        json.put("readerData", this.readerData);
        json.put("created", this.created == null ? null : this.created.getTime());
        json.put("deferredInvoice", this.deferredInvoice);
        json.put("deferredReaderType", readerType == null ? null : readerType.getType());
        json.put("readerInfo", readerInfo == null ? null : new JSONObject(readerInfo.getJsonData()));

        return json;
    }

    public boolean supportsInputMethod(CardInputMethod method) {
        // True only when every bit of the method's flag is set in cardInputMethodFlags. With the
        // flags from setNfcOnly(true), NFC passes; CHIP fails unless its bits lie within NFC's.
        return (this.cardInputMethodFlags & method.flag()) == method.flag();
    }

    public String getAcquirerCodeValue() {
        return acquirerCode;
    }

    public double getAmountValue() {
        // Converts the truncated amount from getAmount to a double, so it carries only as many
        // decimals as the currency allows.
        return getAmount() == null ? 0d : getAmount().doubleValue();
    }

    public BigDecimal getAmount() {
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;

        if (amount != null && currency != null) {
            // RoundingMode.DOWN truncates toward zero: with a currency exponent of 2, 12.349
            // becomes 12.34 and -1.239 becomes -1.23. Without a currency the amount keeps its own
            // scale.
            value = value.setScale(currency.getE(), RoundingMode.DOWN);
        }

        return value;
    }

    public BigDecimal getAmountCashGot() {
        BigDecimal value = amountCashGot == null ? BigDecimal.ZERO : amountCashGot;

        if (amountCashGot != null && currency != null) {
            // Same truncation as getAmount, applied to the cash received.
            value = value.setScale(currency.getE(), RoundingMode.DOWN);
        }

        return value;
    }

    public JSONObject getAuxJson() {
        // Null for null, blank or malformed auxData, and for text that is not a JSON object. Each
        // call parses afresh, so every caller gets its own object.
        if (auxData != null && auxData.trim().length() > 0) {
            try {
                return new JSONObject(auxData);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    Date getCreated() {
        return created;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public int getErn() {
        return ern;
    }

    public String getExtId() {
        return extId;
    }

    public String getExtTranData() {
        return extTranData;
    }

    public String getFiscalRouteProfile() {
        return fiscalRouteProfile;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public Integer getLinkedCardId() {
        return linkedCardId;
    }

    public final PaymentMethod getMethod() {
        return method;
    }

    public String getPaymentProductCode() {
        return paymentProductCode;
    }

    public HashMap getPaymentProductImageData() {
        return paymentProductImageData;
    }

    public HashMap getPaymentProductTextData() {
        return paymentProductTextData;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public String getReceiptPhone() {
        return receiptPhone;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public boolean isSkipFiscalization() {
        return skipFiscalization;
    }

    public boolean isSuppressSignatureWaiting() {
        return suppressSignatureWaiting;
    }

    public void setAmount(double amount) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 rather than as
        // the exact binary value.
        this.amount = BigDecimal.valueOf(amount);
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
}
