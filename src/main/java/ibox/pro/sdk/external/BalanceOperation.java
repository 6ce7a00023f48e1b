/*
 * Balance inquiry on a card. EMV and NFC are refused and swipe keeps the inherited default, so
 * only swiped input is accepted. Amount is fixed at 1, with no description or ERN. submit sends
 * reader data and input type from the base fields, plus the context's acquirer code, to
 * APIClient.Balance.inquiry.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class BalanceOperation extends AbstractOperation {
    private BalanceInquiryContext balanceInquiryContext;

    BalanceOperation(SessionData sessionData, BalanceInquiryContext context) {
        super(sessionData);
        this.balanceInquiryContext = context;
    }

    /**
     * Together with acceptNFC below and the inherited acceptSwipe, this leaves swipe as the only
     * accepted input.
     */
    @Override
    boolean acceptEMV() {
        return false;
    }

    @Override
    boolean acceptNFC() {
        return false;
    }

    @Override
    String getAcquirerCode() {
        return balanceInquiryContext.getAcquirerCode();
    }

    @Override
    double getAmount() {
        return 1d;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return balanceInquiryContext.getCurrency();
    }

    @Override
    Serializable getOperationContext() {
        return balanceInquiryContext;
    }

    @Override
    String getDescription() {
        return null; // has no operation description
    }

    @Override
    int getERN() {
        return 0;
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // Reader data comes from the base field set through setReaderData, not from the context's
        // own readerData.
        return APIClient.Balance.inquiry(
                context,
                getSessionData(),
                null, // has no account id
                getReaderTypeString(),
                getReaderData(),
                getInputType(),
                getAcquirerCode());
    }
}
