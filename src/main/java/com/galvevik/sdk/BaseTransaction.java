/*
 * Common state and contract for a payment transaction tied to a Session. Subclasses supply the
 * amount, currency, acquirer, allowed card input methods and buildRequest, which turns the
 * transaction into a server call. This class keeps the input type, reader data and info,
 * description, a flagged marker and card identifiers. The reader type is not held here but is read
 * from the PaymentController singleton each time. reset clears state through the overridable
 * setters, so a subclass that mirrors them into its own request is cleared as well.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.PaymentController.PaymentInputType;
import com.galvevik.sdk.PaymentController.ReaderType;
import devices.ReaderInfo;
import com.galvevik.sdk.entities.TransactionResponse;
import com.galvevik.sdk.hardware.reader.IReaderHandler;

import java.io.Serializable;
import java.util.HashMap;

abstract class BaseTransaction {
    private String description;
    private PaymentInputType inputType;

    private String readerData;
    private ReaderInfo readerInfo;

    private String transactionId;
    private Session session;

    private boolean flagged;

    private String panHash;
    private String last4Digits;

    BaseTransaction(Session session) {
        this.session = session;
    }

    /**
     * Every transaction is a SALE unless a subclass overrides this.
     */
    IReaderHandler.TransactionType getTransactionType() {
        return IReaderHandler.TransactionType.SALE;
    }

    /**
     * Leaves session, transactionId, flagged and card data untouched. The calls go through
     * overridable setters, so RequestTransaction clears its request too.
     */
    final void reset() {
        setInputType(null);
        setReader(null, null, null);
        setDescription(null);
    }

    final Session getSession() {
        return session;
    }

    abstract boolean supportsChip();

    abstract boolean supportsNfc();

    abstract boolean supportsSwipe();

    abstract String getAcquirerCode();

    abstract double getAmount();

    abstract PaymentController.Currency getCurrency();

    abstract String getTitle();

    abstract TransactionResponse buildRequest(Context ctx);

    abstract Serializable getTransactionData();

    abstract String getTransactionId();

    abstract void setRequestId(String requestId);

    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    abstract int getErnCode();

    abstract String getExtId();

    abstract String getExtTranData();

    abstract String getAccessCode();

    abstract void setAccessCode(String accessCode);

    String getDescriptionText() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    PaymentInputType getInputType() {
        return inputType;
    }

    void setInputType(PaymentInputType inputType) {
        this.inputType = inputType;
    }

    /**
     * Hash of the card number as reported by the reader or payment application.
     */
    void setPanHash(String panHash) {
        this.panHash = panHash;
    }

    void setLast4Digits(String last4Digits) {
        this.last4Digits = last4Digits;
    }

    /**
     * Card data known for this transaction, e.g. {"PANHash": "...", "Last4Digits": "1234"};
     * entries that are not known are left out.
     */
    HashMap getPaymentData() {
        // Builds a new map on each call, so changing it has no effect on this transaction.
        HashMap data = new HashMap();
        if (panHash != null) {
            data.put("PANHash", panHash);
        }
        if (last4Digits != null) {
            data.put("Last4Digits", last4Digits);
        }
        return data;
    }

    final void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    final boolean isFlagged() {
        return flagged;
    }

    /**
     * No offline handling by default; RequestTransaction allows it for deferred requests on
     * readers that support it.
     */
    boolean isOfflineSupported() {
        return false;
    }

    final String getReaderData() {
        return readerData;
    }

    final ReaderInfo getReaderInfo() {
        return readerInfo;
    }

    /**
     * Reads the controller singleton on each call, so the result follows the current reader rather
     * than the one passed to setReader.
     */
    final ReaderType getReaderType() {
        return PaymentController.getInstance().getReaderType();
    }

    /**
     * Null when the controller has no reader type.
     */
    final String getReaderTypeName() {
        return getReaderType() == null ? null : getReaderType().getType();
    }

    abstract boolean isCardPayment();

    /**
     * readerType is not kept here; a subclass that needs it, such as RequestTransaction, stores it
     * itself.
     */
    void setReader(ReaderType readerType, ReaderInfo readerInfo, String readerData) {
        this.readerData = readerData;
        this.readerInfo = readerInfo;
    }
}
