/*
 * Creates a scheduled (regular) payment from a RegularPaymentContext. requestSteps asks the server
 * for schedule steps built from the repeat settings and amount. submit sends those settings
 * together with the description, receipt contacts, image, product data, external ID and the
 * current card input and reader data. stepsConfirmed changes only through setStepsConfirmed, and
 * isPrepared is true when it is set or when the context reports itself as managed.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class ScheduleOperation extends AbstractOperation {
    private RegularPaymentContext regPaymentContext;
    /**
     * Starts as false and is changed only by setStepsConfirmed.
     */
    private boolean stepsConfirmed;

    ScheduleOperation(SessionData sessionData, RegularPaymentContext regPaymentContext) {
        super(sessionData);
        this.regPaymentContext = regPaymentContext;
    }

    APIClient.APIScheduleStepResult requestSteps(Context context) {
        // Sends only schedule parameters and the amount, with no input type or reader data.
        return APIClient.Schedule.Step.get(context, getSessionData(), this.regPaymentContext.getRepeatType(), this.regPaymentContext.getAmount(), this.regPaymentContext.getMonth(), this.regPaymentContext.getMonth(), this.regPaymentContext.getDay(), this.regPaymentContext.getHour(), this.regPaymentContext.getMinute(), this.regPaymentContext.getStartDate(), this.regPaymentContext.getEndDate(), this.regPaymentContext.getDayOfWeek(), this.regPaymentContext.getArbitraryDays(), this.regPaymentContext.getRepeatCount(), this.regPaymentContext.getEndType());
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // Does not check isPrepared itself; the amount and other values come straight from the
        // context.
        return APIClient.Schedule.submit(context, this.getSessionData(), this.regPaymentContext.getAmount(), this.regPaymentContext.getDescription(), this.getInputType(), this.getReaderTypeString(), this.getReaderData(), this.regPaymentContext.getReceiptEmail(), this.regPaymentContext.getReceiptPhone(), this.regPaymentContext.getImagePath(), this.regPaymentContext.getRepeatType(), this.regPaymentContext.getMonth(), this.regPaymentContext.getMonth(), this.regPaymentContext.getDay(), this.regPaymentContext.getHour(), this.regPaymentContext.getMinute(), this.regPaymentContext.getStartDate(), this.regPaymentContext.getEndDate(), this.regPaymentContext.getDayOfWeek(), this.regPaymentContext.getArbitraryDays(), this.regPaymentContext.getRepeatCount(), this.regPaymentContext.getEndType(), this.regPaymentContext.getPaymentProductCode(), this.regPaymentContext.getPaymentProductTextData(), this.regPaymentContext.getPaymentProductImageData(), this.regPaymentContext.getExtID());
    }

    @Override
    String getAcquirerCode() {
        return this.regPaymentContext.getAcquirerCode();
    }

    @Override
    double getAmount() {
        // Reports a fixed 1 no matter what the context's amount is. Both server calls read the
        // real amount from the context directly.
        return 1;
    }

    RegularPaymentContext getContext() {
        return this.regPaymentContext;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return this.regPaymentContext.getCurrency();
    }

    @Override
    String getDescription() {
        // Null here, even though submit sends the context's description.
        return null;
    }

    @Override
    int getERN() {
        // A scheduled operation always reports an ERN of 0.
        return 0;
    }

    @Override
    Serializable getOperationContext() {
        return this.regPaymentContext;
    }

    boolean isPrepared() {
        // Either confirmed steps or a managed context is enough.
        return this.isStepsConfirmed() || this.regPaymentContext.isManaged();
    }

    boolean isStepsConfirmed() {
        return stepsConfirmed;
    }

    void setStepsConfirmed(boolean stepsConfirmed) {
        this.stepsConfirmed = stepsConfirmed;
    }
}
