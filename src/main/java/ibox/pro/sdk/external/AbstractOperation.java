/*
 * Base for card operations that run through a reader. It holds the session data and the card input
 * of the current attempt: input type, reader data and hashPan. Subclasses supply the amount,
 * currency, acquirer code, ERN, serializable context and the server call in submit. The
 * overridable hooks default to accepting EMV, NFC and swipe, a SALE chip transaction, not deferred
 * and reader required. Before retrying a failed read, callers run prepareRetry so that input from
 * the earlier attempt is not sent again.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
abstract class AbstractOperation {
    private SessionData mSessionData;
    private boolean allowSwipeOwerChip;
    private PaymentController.PaymentInputType inputType;
    private String readerData;
    private String hashPan;

    AbstractOperation(SessionData sessionData) {
        mSessionData = sessionData;
    }

    /**
     * Falls back to 0 when the session, its auth result or the account is missing, so callers
     * always get an int without null checks.
     */
    final int getAccountID() {
        return mSessionData != null &&
                mSessionData.getAuthResult() != null &&
                mSessionData.getAuthResult().getAccount() != null ?
                mSessionData.getAuthResult().getAccount().getID() : 0;
    }

    boolean acceptEMV() {
        return true;
    }

    boolean acceptNFC() {
        return true;
    }

    boolean acceptSwipe() {
        return true;
    }

    abstract String getAcquirerCode();

    abstract double getAmount();

    abstract PaymentController.Currency getCurrency();

    abstract String getDescription();

    IReaderHandler.ChipTransactionType getChipTransactionType() {
        return IReaderHandler.ChipTransactionType.SALE;
    }

    abstract int getERN();

    String getExtOperationID() {
        return null;
    }

    String getHashPan() {
        return hashPan;
    }

    PaymentController.PaymentInputType getInputType() {
        return inputType;
    }

    abstract Serializable getOperationContext();

    @SuppressWarnings("WeakerAccess")
    String getReaderData() {
        return readerData;
    }

    /**
     * Looked up from the PaymentController singleton on every call rather than stored, so it
     * reflects whichever reader type is current at that moment.
     */
    final PaymentController.ReaderType getReaderType() {
        return PaymentController.getInstance().getReaderType();
    }

    /**
     * Returns null when no reader type is set, and the reader's type string otherwise.
     */
    final String getReaderTypeString() {
        return getReaderType() == null ? null : getReaderType().getType();
    }

    final SessionData getSessionData() {
        return mSessionData;
    }

    String getTransactionID() {
        return null;
    }

    final boolean isAllowSwipeOwerChip() {
        return allowSwipeOwerChip;
    }

    boolean isDeferred() {
        return false;
    }

    /**
     * Goes through the overridable setters rather than the fields, so subclass overrides that copy
     * input elsewhere are cleared as well.
     */
    final void prepareRetry() {
        setInputType(null);
        setReaderData(null);
        setHashPan(null);
    }

    boolean requireReader() {
        return true;
    }

    final void setAllowSwipeOwerChip(boolean allowSwipeOwerChip) {
        this.allowSwipeOwerChip = allowSwipeOwerChip;
    }

    /**
     * The default discards the value, and getExtOperationID keeps returning null unless both are
     * overridden.
     */
    void setExtOperationID(String extOperationID) {
    }

    void setHashPan(String hashPan) {
        this.hashPan = hashPan;
    }

    void setInputType(PaymentController.PaymentInputType inputType) {
        this.inputType = inputType;
    }

    void setReaderData(String readerData) {
        this.readerData = readerData;
    }

    void setTransactionID(String transactionID) {
    }

    abstract APIPaymentActionResult submit(Context context);
}
