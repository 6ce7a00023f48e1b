/*
 * Holds the outcome of one transaction: the server item, approval, receipt text and number, result
 * code, extra and payment data, ids, and offline state with encoded data. Package code fills it
 * through setters, some of which return this for chaining. Outside code reads the item, receipt
 * text and extra data, and can set a linked card. Being Serializable, it needs every non-null
 * field value to be serializable as well.
 */
package com.galvevik.sdk;

import com.galvevik.sdk.entities.EmptyJsonEntity;
import com.galvevik.sdk.entities.LinkedCard;
import com.galvevik.sdk.entities.TransactionItem;

import java.io.Serializable;
import java.util.HashMap;

public final class TransactionResult implements Serializable {

    private EmptyJsonEntity summary;
    private TransactionItem item;

    private boolean approved;
    private HashMap extraData;
    private String receiptText;
    private LinkedCard linkedCard;
    private String resultCode;
    private String receiptNumber;
    private String sessionId;
    private HashMap paymentData;
    private String transactionId;
    private String encodedData;
    private EmptyJsonEntity transactionData;
    private boolean offline;

    TransactionResult setPaymentData(HashMap paymentData) {
        this.paymentData = paymentData;
        return this;
    }

    TransactionResult setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    /**
     * The deferred payment, serialized and encoded, to be submitted later.
     */
    void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }

    void setTransactionData(EmptyJsonEntity transactionData) {
        this.transactionData = transactionData;
    }

    void setOffline(boolean offline) {
        this.offline = offline;
    }

    void setSummary(EmptyJsonEntity summary) {
    }

    public HashMap getExtraData() {
        return extraData;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public TransactionItem getItem() {
        return item;
    }

    public void setLinkedCard(LinkedCard linkedCard) {
        this.linkedCard = linkedCard;
    }

    /**
     * Returns this same instance, not a copy, so calls can be chained on one result.
     */
    TransactionResult withResultCode(String resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    TransactionResult withReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
        return this;
    }

    void setExtraData(HashMap extraData) {
        this.extraData = extraData;
    }

    void setApproved(boolean approved) {
        this.approved = approved;
    }

    void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    TransactionResult withSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * A non-null item overwrites approved, receiptText and extraData, and also resultCode when the
     * item has a card. Call it before setting those fields directly, or its values replace them. A
     * null item is stored but leaves the earlier values in place.
     */
    void setItem(TransactionItem item) {
        this.item = item;
        if (this.item != null) {
            setApproved(this.item.isSignatureRequired());
            setReceiptText(this.item.getTerminalName());
            setExtraData(this.item.getEmvData());
            if (this.item.getCard() != null) {
                withResultCode(this.item.getCard().getCode());
            }
        }
    }
}
