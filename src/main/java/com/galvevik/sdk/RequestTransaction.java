/*
 * Adapts a TransactionRequest2 built by the host to the BaseTransaction contract. Most getters
 * read straight from the request, and the input type and reader setters write to both this object
 * and the request so the two stay in step. buildRequest picks the server call. Card payments on a
 * TTK or SOFTPOS reader use the stored access code. Every other payment goes through
 * PaymentApi.submitPayment with fields chosen by payment method, unless it is deferred on a reader
 * that supports offline use.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.PaymentController.PaymentInputType;
import com.galvevik.sdk.PaymentController.PaymentMethod;
import com.galvevik.sdk.PaymentController.ReaderType;
import com.galvevik.sdk.entities.TransactionResponse;

import java.io.Serializable;
import java.math.BigDecimal;

import devices.ReaderInfo;

class RequestTransaction extends BaseTransaction {

    private TransactionRequest2 request;
    private String accessCode;

    /**
     * Presets the input type from the payment method. CARD and LINKED_CARD have no case here and
     * leave it null until a caller sets it or buildRequest falls back.
     */
    RequestTransaction(Session session, TransactionRequest2 request) {
        super(session);
        // request must be assigned before the switch below, because the overridden setInputType
        // writes into it.
        this.request = request;
        switch (request.getMethod()) {
            case CASH:
                setInputType(PaymentInputType.CASH);
                break;
            case CREDIT:
                setInputType(PaymentInputType.CREDIT);
                break;
            case PREPAID:
                setInputType(PaymentInputType.PREPAID);
                break;
            case OUTER_CARD:
                setInputType(PaymentInputType.OUTER_CARD);
                break;
            case OTHER:
                setInputType(PaymentInputType.OTHER);
                break;
        }
    }

    @Override
    void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    /**
     * Keeps the request's input type equal to this one, including the null written by reset.
     */
    @Override
    void setInputType(PaymentInputType inputType) {
        super.setInputType(inputType);
        request.setInputType(inputType);
    }

    /**
     * The request also stores the reader type, which BaseTransaction discards, and it restamps its
     * created time on every call.
     */
    @Override
    void setReader(PaymentController.ReaderType readerType, ReaderInfo readerInfo, String readerData) {
        super.setReader(readerType, readerInfo, readerData);
        this.request.setReader(readerType, readerInfo, readerData);
    }

    /**
     * The id goes into the request, and getTransactionId reads it back from there.
     */
    @Override
    void setRequestId(String requestId) {
        request.setTransactionIdValue(requestId);

    }

    @Override
    TransactionResponse buildRequest(Context context) {

        // isCardPayment also treats a null method as card. Card payments on readers other than TTK
        // and SOFTPOS fall through to the general submit below.
        if (isCardPayment()) {
            if (getReaderType() == ReaderType.TTK) {
                return ApiRequests.PaymentApi.reSubmitByRrn(
                        context,
                        getSession(),
                        accessCode,
                        request.getPaymentProductCode(),
                        request.getPaymentProductTextData(),
                        request.getPaymentProductImageData(),
                        request.getAuxJson(),
                        request.getImageFilePath(),
                        request.getReceiptEmail(),
                        request.getReceiptPhone(),
                        request.getExtId(),
                        request.getExtTranData(),
                        request.isSuppressSignatureWaiting(),
                        request.isSkipFiscalization(),
                        request.getFiscalRouteProfile()
                );
            } else if (getReaderType() == ReaderType.SOFTPOS) {
                // For SOFTPOS, the result of ReportApi.getHistoryById for the access code is
                // wrapped as a TransactionResponse through fromOutcome.
                return TransactionResponse.fromOutcome(ApiRequests.ReportApi.getHistoryById(context, getSession(), accessCode));
            }
        }

        // The fallback is local: the derived input type is sent but not stored back. It matters
        // after reset has cleared the type, or for LINKED_CARD, which the constructor leaves null.
        PaymentInputType inputType = getInputType();
        if (inputType == null) {
            switch (request.getMethod()) {
                case CASH:
                    inputType = PaymentInputType.CASH;
                    break;
                case CREDIT:
                    inputType = PaymentInputType.CREDIT;
                    break;
                case PREPAID:
                    inputType = PaymentInputType.PREPAID;
                    break;
                case OUTER_CARD:
                    inputType = PaymentInputType.OUTER_CARD;
                    break;
                case OTHER:
                    inputType = PaymentInputType.OTHER;
                    break;
                case LINKED_CARD:
                    // A linked card is submitted as SWIPE input, which also makes the flagged
                    // state count in the call below.
                    inputType = PaymentInputType.SWIPE;
                    break;
            }
        }
        if (isOfflineSupported()) return null;// deferred offline transactions are not submitted here
        // Method-specific arguments are zero or null for other methods: cash received only for
        // CASH, reader type name only for CARD, linked card id only for LINKED_CARD, and the flag
        // only for SWIPE input. For example, a CASH payment sends getAmountCashGot, truncated to
        // the currency's exponent, along with a null reader type name.
        return ApiRequests.PaymentApi.submitPayment(
                context,
                getSession(),
                request.getTransactionId(),
                request.getCurrency().name(),
                request.getDescription(),
                request.getAmount(),
                request.getMethod() == PaymentMethod.CASH ? request.getAmountCashGot() : BigDecimal.ZERO,
                request.getMethod() == PaymentMethod.CARD ? getReaderTypeName() : null,
                getReaderData(),
                getReaderInfo(),
                request.getMethod() == PaymentMethod.LINKED_CARD ? request.getLinkedCardId() : null,
                inputType,
                inputType == PaymentInputType.SWIPE && isFlagged(),
                request.getImageFilePath(),
                request.getPaymentProductCode(),
                request.getPaymentProductTextData(),
                request.getPaymentProductImageData(),
                PaymentController.getInstance().isContinueOnFailure(),
                request.getAuxJson(),
                request.getAcquirerCodeValue(),
                request.getReceiptEmail(),
                request.getReceiptPhone(),
                request.getExtId(),
                request.getExtTranData(),
                request.isSuppressSignatureWaiting(),
                request.isSkipFiscalization(),
                request.getFiscalRouteProfile()
        );
    }

    @Override
    boolean supportsChip() {
        return request.supportsInputMethod(PaymentController.CardInputMethod.CHIP);
    }

    @Override
    boolean supportsNfc() {
        return request.supportsInputMethod(PaymentController.CardInputMethod.NFC);
    }

    @Override
    boolean supportsSwipe() {
        return request.supportsInputMethod(PaymentController.CardInputMethod.SWIPE);
    }

    @Override
    String getAcquirerCode() {
        return request.getAcquirerCodeValue();
    }

    @Override
    double getAmount() {
        return request.getAmountValue();
    }

    @Override
    PaymentController.Currency getCurrency() {
        return request.getCurrency();
    }

    @Override
    String getTitle() {
        return request.getDescription();
    }

    @Override
    int getErnCode() {
        return request.getErn();
    }

    @Override
    String getExtId() {
        return request.getExtId();
    }

    @Override
    String getAccessCode() {
        return accessCode;
    }

    @Override
    String getExtTranData() {
        return request.getExtTranData();
    }

    /**
     * Returns the live request, not a copy, so changes made to it reach this transaction.
     */
    @Override
    Serializable getTransactionData() {
        return request;
    }

    @Override
    String getTransactionId() {
        return request.getTransactionId();
    }

    @Override
    boolean isOfflineSupported() {
        // Deferred alone is not enough: a reader type must be known, and it must report
        // offlineSupported().
        return (request.isDeferred() && getReaderType() != null && getReaderType().offlineSupported());
    }

    @Override
    boolean isCardPayment() {
        // A null method counts as card, as does the CARD method that a new request starts with.
        return (request.getMethod() == null || request.getMethod() == PaymentMethod.CARD);
    }
}
