/*
 * Adapts a PaymentContext to the AbstractOperation contract. At construction it maps the context's
 * payment method to an input type. It forwards input type, reader data and transaction id into the
 * context so the context holds the full state. At submit it chooses among four paths: resubmitting
 * a TTK reader's result by extOperationID, fetching a SOFTPOS transaction by that id, returning
 * null for a deferred P17 operation, or the ordinary APIClient.Payment.submit call. Most getters
 * delegate to the context, which is also returned as the serializable operation context.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;
import java.math.BigDecimal;

class PaymentOperation extends AbstractOperation {

    private PaymentContext paymentContext;

    /**
     * Set through setExtOperationID and used as the lookup id in the TTK and SOFTPOS branches of
     * submit.
     */
    private String extOperationID;

    PaymentOperation(SessionData sessionData, PaymentContext paymentContext) {
        super(sessionData);
        this.paymentContext = paymentContext;
        // Only non-card methods are mapped here; for CARD, LINKED_CARD or a null method the input
        // type is left untouched, since for CARD the reader later supplies it.
        if (paymentContext.getMethod() != null) switch(paymentContext.getMethod())
        {
            case CASH:
                setInputType(PaymentController.PaymentInputType.CASH);
                break;
            case CREDIT:
                setInputType(PaymentController.PaymentInputType.CREDIT);
                break;
            case PREPAID:
                setInputType(PaymentController.PaymentInputType.PREPAID);
                break;
            case OUTER_CARD:
                setInputType(PaymentController.PaymentInputType.OUTER_CARD);
                break;
            case OTHER:
                setInputType(PaymentController.PaymentInputType.OTHER);
                break;
        }
    }

    @Override
    boolean requireReader() {
        // A reader is needed for CARD and also when no method is set.
        return paymentContext.getMethod() == null || paymentContext.getMethod() == PaymentController.PaymentMethod.CARD;
    }

    @Override
    void setInputType(PaymentController.PaymentInputType inputType) {
        // Both copies are updated so the context, and its JSON form, carry the same input type as
        // the operation.
        super.setInputType(inputType);
        paymentContext.setInputType(inputType);
    }

    @Override
    void setReaderData(String readerData)
    {
        super.setReaderData(readerData);
        // Through PaymentContext.setReaderData this also stamps the context's created time.
        paymentContext.setReaderData(readerData);
    }

    @Override
    APIPaymentActionResult submit(Context ctx) {
        // The TTK and SOFTPOS branches are checked only when a reader is required; other reader
        // types fall through to the ordinary submit.
        if (requireReader())
        {
            if (getReaderType() == PaymentController.ReaderType.TTK)
            {
                return APIClient.Payment.reSubmitByRRN(ctx,
                        getSessionData(),
                        extOperationID,
                        paymentContext.getPaymentProductCode(),
                        paymentContext.getPaymentProductTextData(),
                        paymentContext.getPaymentProductImageData(),
                        paymentContext.getAuxData(),
                        paymentContext.getImagePath(),
                        paymentContext.getReceiptEmail(),
                        paymentContext.getReceiptPhone(),
                        paymentContext.getExtID(),
                        paymentContext.isSuppressSignatureWaiting());
            }
            if (getReaderType() == PaymentController.ReaderType.SOFTPOS)
            {
                return APIPaymentActionResult.FromGetHistory(APIClient.Report.getTransactionByID(ctx, getSessionData(), extOperationID));
            }
        }
        PaymentController.PaymentInputType inputType = getInputType();
        // Fallback when no input type was set: it mirrors the constructor's mapping and also maps
        // LINKED_CARD to SWIPE, while CARD has no case and leaves inputType null.
        if (inputType == null)
        {
            switch(paymentContext.getMethod())
            {
                case CASH:
                    inputType = PaymentController.PaymentInputType.CASH;
                    break;
                case CREDIT:
                    inputType = PaymentController.PaymentInputType.CREDIT;
                    break;
                case PREPAID:
                    inputType = PaymentController.PaymentInputType.PREPAID;
                    break;
                case OUTER_CARD:
                    inputType = PaymentController.PaymentInputType.OUTER_CARD;
                    break;
                case OTHER:
                    inputType = PaymentController.PaymentInputType.OTHER;
                    break;
                case LINKED_CARD:
                    inputType = PaymentController.PaymentInputType.SWIPE;
                    break;
            }
        }
        // Checked after input type resolution; a deferred operation returns null instead of
        // contacting the server.
        if (isDeferred()) {
            return null;
        }
        // Method-specific arguments are sent only for their own method: cash got for CASH
        // (otherwise zero), reader type for CARD, and linked card id for LINKED_CARD.
        // Swipe-over-chip is passed as true only when the input type is SWIPE. The currency must
        // be set, since name() is called on it directly.
        return APIClient.Payment.submit(ctx,
                getSessionData(),
                paymentContext.getTransactionID(),
                paymentContext.getCurrency().name(),
                paymentContext.getDescription(),
                paymentContext.getAmountBig(),
                paymentContext.getMethod() == PaymentController.PaymentMethod.CASH ? paymentContext.getAmountCashGotBig() : BigDecimal.ZERO,
                paymentContext.getMethod() == PaymentController.PaymentMethod.CARD ? getReaderTypeString() : null,
                getReaderData(),
                paymentContext.getMethod() == PaymentController.PaymentMethod.LINKED_CARD ? paymentContext.getLinkedCardID() : null,
                inputType,
                inputType == PaymentController.PaymentInputType.SWIPE && isAllowSwipeOwerChip(),
                paymentContext.getImagePath(),
                paymentContext.getPaymentProductCode(),
                paymentContext.getPaymentProductTextData(),
                paymentContext.getPaymentProductImageData(),
                PaymentController.getInstance().isSingleStepEMV(),
                paymentContext.getAuxData(),
                paymentContext.getAcquirerCode(),
                paymentContext.getReceiptEmail(),
                paymentContext.getReceiptPhone(),
                paymentContext.getExtID(),
                paymentContext.isSuppressSignatureWaiting());
    }

    @Override
    boolean acceptEMV() {
        // An NFC-only context refuses chip entry here and swipe entry below.
        return !paymentContext.getNFC();
    }

    @Override
    boolean acceptSwipe() {
        return !paymentContext.getNFC();
    }

    @Override
    String getAcquirerCode()
    {
        return paymentContext.getAcquirerCode();
    }

    @Override
    double getAmount() {
        return paymentContext.getAmount();
    }

    PaymentContext getContext() {
        return paymentContext;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return paymentContext.getCurrency();
    }

    @Override
    String getDescription() {
        return paymentContext.getDescription();
    }

    @Override
    int getERN()
    {
        return paymentContext.getErn();
    }

    @Override
    String getExtOperationID()
    {
        return extOperationID;
    }

    @Override
    Serializable getOperationContext() {
        return paymentContext;
    }

    @Override
    String getTransactionID() {
        return paymentContext.getTransactionID();
    }

    @Override
    boolean isDeferred() {
        // Deferral applies only when the reader type string matches P17's type and the context's
        // deferred flag is set; otherwise the flag has no effect.
        return PaymentController.ReaderType.P17.getType().equals(getReaderTypeString()) && paymentContext.isDeferred();
    }

    @Override
    void setExtOperationID(String value) {
        this.extOperationID = value;
    }

    @Override
    void setTransactionID(String tranID) {
        // The id is kept only in the context, so getTransactionID reads it back from there.
        paymentContext.setTransactionID(tranID);
    }

}
