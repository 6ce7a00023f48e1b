/*
 * Links a card to the account using the settings in an AttachCardContext. The amount is fixed at
 * 1, and there is no description or ERN. Acquirer and currency are read from the context. submit
 * sends the reader data and input type to APIClient.LinkedCard.Create unless the operation is
 * deferred. The setter overrides copy card input into the context as well as the base fields.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class AttachCardOperation extends AbstractOperation {
    private AttachCardContext attachCardContext;

    AttachCardOperation(SessionData sessionData, AttachCardContext context) {
        super(sessionData);
        this.attachCardContext = context;
    }

    @Override
    String getAcquirerCode() {
        return attachCardContext.getAcquirerCode();
    }

    @Override
    double getAmount() {
        // A constant 1 regardless of context, because attaching a card carries no amount of its
        // own.
        return 1d;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return attachCardContext.getCurrency();
    }

    @Override
    Serializable getOperationContext() {
        return attachCardContext;
    }

    @Override
    String getDescription() {
        return null; // has no description
    }

    @Override
    int getERN() {
        return 0;
    }

    @Override
    boolean isDeferred() {
        // Both conditions must hold. For example, deferred=true with a non-P17 reader gives false,
        // and submit sends the request at once.
        return PaymentController.ReaderType.P17.getType().equals(getReaderTypeString())
                && attachCardContext.isDeferred();
    }

    @Override
    boolean requireReader() {
        return true;
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // A deferred operation makes no request and returns null, so callers must handle a null
        // result.
        return isDeferred() ? null :
                APIClient.LinkedCard.Create(
                        context,
                        getSessionData(),
                        getAccountID(),
                        getReaderTypeString(),
                        getReaderData(),
                        getInputType(),
                        attachCardContext.getAcquirerCode()
                );
    }

    @Override
    void setInputType(PaymentController.PaymentInputType inputType) {
        // Keeps the context in step with the base field, so getOperationContext exposes the same
        // input and prepareRetry clears both.
        super.setInputType(inputType);
        attachCardContext.setInputType(inputType);
    }

    @Override
    void setReaderData(String readerData) {
        super.setReaderData(readerData);
        attachCardContext.setReaderData(readerData);
    }
}
