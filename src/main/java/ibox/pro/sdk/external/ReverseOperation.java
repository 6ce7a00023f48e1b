/*
 * Builds and submits a reversal (cancel or return) of an earlier transaction, using a
 * ReversePaymentContext for amount, currency, action and receipt data and the transaction given to
 * setTran2cancel. The set of allowed input types is worked out lazily from that transaction and
 * drives acceptEMV, acceptNFC, acceptSwipe and requireReader. submit picks one of five server
 * calls: a TTK re-submit or a SOFTPOS lookup by external operation ID, an orphan reversal, a
 * card-not-present reversal, or a reader-based reversal. setTran2cancel must come before
 * isPartial, isOrphan and submit, which read the stored transaction without a null check.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

class ReverseOperation extends AbstractOperation {
    /**
     * Held by reference, so the default return amount that setTran2cancel writes is also seen by
     * any other holder of this context.
     */
    private ReversePaymentContext reversePaymentContext;
    private TransactionItem tran2cancel;
    /**
     * Lazily filled cache; null means it has not been built yet or no transaction was set. Once
     * filled it is kept, and setTran2cancel does not clear it.
     */
    private HashSet<PaymentController.PaymentInputType> allowedInputTypes = null;
    /**
     * Set from outside through setExtOperationID; submit sends it instead of a transaction ID for
     * TTK and SOFTPOS readers.
     */
    private String extOperationID;
    /**
     * When set, it takes precedence over the context's transaction ID in getTransactionID.
     */
    private String resultTranID;

    ReverseOperation(SessionData sessionData, ReversePaymentContext reversePaymentContext) {
        super(sessionData);
        this.reversePaymentContext = reversePaymentContext;
    }

    HashSet<PaymentController.PaymentInputType> getAllowedInputTypes() {
        // Returns null while no transaction is set, and then tries again on the next call.
        if (this.allowedInputTypes == null) {
            TransactionItem tran2cancel = this.getTran2Cancel();
            if (tran2cancel != null) {
                this.allowedInputTypes = new HashSet<>();
                // Return types listed on the original transaction take precedence over any rule
                // based on its input type.
                if (tran2cancel.getCancelReturnTypes() != null) {
                    this.allowedInputTypes.addAll(tran2cancel.getCancelReturnTypes());
                } else if (tran2cancel.getInputType() == PaymentController.PaymentInputType.CHIP || tran2cancel.getInputType() == PaymentController.PaymentInputType.NFC) {
                    // A CHIP or NFC original with no listed return types can only be reversed by
                    // SWIPE.
                    this.allowedInputTypes.add(PaymentController.PaymentInputType.SWIPE);
                } else {
                    // Any other original input type is reversed with that same type.
                    this.allowedInputTypes.add(tran2cancel.getInputType());
                }
            }
        }
        return this.allowedInputTypes;
    }

    boolean isCNP() {
        TransactionItem tran2cancel = this.getTran2Cancel();
        // A card-not-present reversal needs partial CNP cancel support, or full CNP support with a
        // full amount. Example: full support only, returning 50 of 100, gives isPartial true and
        // so false here.
        return this.getTran2Cancel() != null && (tran2cancel.canCancelCNPPartial() || (tran2cancel.canCancelCNP() && !this.isPartial()));
    }

    boolean isPartial() {
        // The context has already cut the return amount down to the currency exponent, so with
        // exponent 2 a request of 99.999 arrives as 99.99. Against a transaction of 100.00 that
        // makes it partial. Both sides are rounded HALF_UP to the same scale so that double noise
        // does not decide the result. The currency and the return amount must both be set.
        BigDecimal amountB = BigDecimal.valueOf(reversePaymentContext.getReturnAmount()
                .doubleValue()).setScale(this.reversePaymentContext
                .getCurrency().getE(), RoundingMode.HALF_UP);
        BigDecimal tranB = BigDecimal.valueOf(this.getTran2Cancel()
                .getAmount()).setScale(this.reversePaymentContext
                .getCurrency().getE(), RoundingMode.HALF_UP);
        // Only an amount below the transaction amount counts as partial. An equal or larger amount
        // counts as full.
        return amountB.compareTo(tranB) < 0;
    }

    /**
     * Reads the field, not getAllowedInputTypes, so it returns true until the cache is built. It
     * returns false as soon as any non-card type (CASH, PREPAID, CREDIT, OUTER_CARD, OTHER) is
     * allowed.
     */
    boolean onlyCardInputAllowed() {
        return !(this.allowedInputTypes != null &&
                (this.allowedInputTypes.contains(PaymentController.PaymentInputType.CASH)
                        || this.allowedInputTypes.contains(PaymentController.PaymentInputType.PREPAID)
                        || this.allowedInputTypes.contains(PaymentController.PaymentInputType.CREDIT)
                        || this.allowedInputTypes.contains(PaymentController.PaymentInputType.OUTER_CARD)
                        || this.allowedInputTypes.contains(PaymentController.PaymentInputType.OTHER)));
    }

    @Override
    boolean requireReader() {
        // A CNP reversal never needs a reader. Otherwise one is needed when only card types are
        // allowed, when no input type is chosen yet, or when the chosen type is SWIPE, CHIP or
        // NFC.
        return !this.isCNP() && (this.onlyCardInputAllowed() || this.getInputType() == null ||
                this.getInputType() == PaymentController.PaymentInputType.SWIPE ||
                this.getInputType() == PaymentController.PaymentInputType.CHIP ||
                this.getInputType() == PaymentController.PaymentInputType.NFC);
    }

    ReverseOperation setTran2cancel(TransactionItem tran2cancel) {
        this.tran2cancel = tran2cancel;
        // With no return amount given, it defaults to the transaction's effective amount, which
        // makes a full reversal. This writes into the shared context.
        if (reversePaymentContext.getReturnAmount() == null) {
            reversePaymentContext.setReturnAmount(tran2cancel.getAmountEff());
        }
        return this;
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // For TTK and SOFTPOS readers that need a reader, the server is reached by extOperationID.
        // Other reader types fall through to the general paths below.
        if (this.requireReader()) {
            if (this.getReaderType() == PaymentController.ReaderType.TTK) {
                return APIClient.Payment.reSubmitByRRN(context, this.getSessionData(),
                        this.extOperationID, null,
                        null, null, reversePaymentContext.getAuxData(), null,
                        reversePaymentContext.getReceiptEmail(), reversePaymentContext.getReceiptPhone(),
                        reversePaymentContext.getExtID(), reversePaymentContext.isSuppressSignatureWaiting());
            } else if (this.getReaderType() == PaymentController.ReaderType.SOFTPOS) {
                // SOFTPOS sends no new reversal; it fetches the transaction by extOperationID and
                // converts the report into the action result.
                return APIPaymentActionResult.FromGetHistory(APIClient.Report.getTransactionByID(context, this.getSessionData(), this.extOperationID));
            }
        }
        PaymentController.PaymentInputType inputType = this.getInputType();
        String readerType = this.getReaderTypeString();
        String readerData = this.getReaderData();
        // The swipe-over-chip flag is sent only when the input type is SWIPE; for every other type
        // it is false.
        boolean allowSwipeOwerChip = this.isAllowSwipeOwerChip() && inputType == PaymentController.PaymentInputType.SWIPE;

        // Reader type and data are sent only for card inputs. Other inputs, including a null input
        // type, send null for both.
        if (inputType != PaymentController.PaymentInputType.SWIPE && inputType != PaymentController.PaymentInputType.CHIP && inputType != PaymentController.PaymentInputType.NFC) {
            readerType = null;
            readerData = null;
        }

        // The orphan check runs before the CNP check, so a transaction without an ID is never sent
        // as CNP.
        if (this.isOrphan()) {
            // An orphan reversal carries no transaction ID. It sends the action enum and the
            // context's acquirer code instead.
            return APIClient.Reverse.submitOrphan(context, this.getSessionData(), readerType, readerData, allowSwipeOwerChip, inputType, reversePaymentContext.getAction(), reversePaymentContext.getReturnAmountBig(), reversePaymentContext.getAcquirerCode(), reversePaymentContext.getAuxData(), reversePaymentContext.getReceiptEmail(), reversePaymentContext.getReceiptPhone(), reversePaymentContext.getExtID(), reversePaymentContext.isSuppressSignatureWaiting());
        } else if (this.isCNP()) {
            // A CNP reversal sends no reader or input data, only the transaction ID, the partial
            // flag and the amount.
            return APIClient.Reverse.submitCNP(context, this.getSessionData(), this.getTran2Cancel().getID(), this.isPartial(), reversePaymentContext.getReturnAmountBig(), reversePaymentContext.getAuxData(), reversePaymentContext.getReceiptEmail(), reversePaymentContext.getReceiptPhone(), reversePaymentContext.getExtID(), reversePaymentContext.isSuppressSignatureWaiting());
        } else {
            // Here the action goes as its value, or null when no action is set.
            return APIClient.Reverse.submit(context, this.getSessionData(), this.getTran2Cancel().getID(), readerType, readerData, allowSwipeOwerChip, inputType, reversePaymentContext.getAction() == null ? null : reversePaymentContext.getAction().getValue(), this.isPartial(), reversePaymentContext.getReturnAmountBig(), reversePaymentContext.getAuxData(), reversePaymentContext.getReceiptEmail(), reversePaymentContext.getReceiptPhone(), reversePaymentContext.getExtID(), reversePaymentContext.isSuppressSignatureWaiting());
        }
    }

    @Override
    boolean acceptEMV() {
        // All three accept checks return false while no transaction is set, because the allowed
        // set is then null.
        return this.getAllowedInputTypes() != null && this.getAllowedInputTypes().contains(PaymentController.PaymentInputType.CHIP);
    }

    @Override
    boolean acceptNFC() {
        return this.getAllowedInputTypes() != null && this.getAllowedInputTypes().contains(PaymentController.PaymentInputType.NFC);
    }

    @Override
    boolean acceptSwipe() {
        return this.getAllowedInputTypes() != null && this.getAllowedInputTypes().contains(PaymentController.PaymentInputType.SWIPE);
    }

    @Override
    String getAcquirerCode() {
        // Always null for reversals; only the orphan path sends an acquirer code, taken from the
        // context.
        return null;
    }

    PaymentController.ReverseAction getAction() {
        return reversePaymentContext.getAction();
    }

    @Override
    double getAmount() {
        // Reports 0 when no return amount is set, for example before setTran2cancel has filled it
        // in.
        return reversePaymentContext.getReturnAmount() == null ? 0 : reversePaymentContext.getReturnAmount();
    }

    @Override
    IReaderHandler.ChipTransactionType getChipTransactionType() {
        // Only CANCEL maps to a chip CANCEL; RETURN and a null action both give RETURN.
        return reversePaymentContext.getAction() == PaymentController.ReverseAction.CANCEL ? IReaderHandler.ChipTransactionType.CANCEL : IReaderHandler.ChipTransactionType.RETURN;
    }

    ReversePaymentContext getContext() {
        return reversePaymentContext;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return reversePaymentContext.getCurrency();
    }

    @Override
    String getDescription() {
        return this.getTran2Cancel() == null ? null : this.getTran2Cancel().getDescription();
    }

    @Override
    int getERN() {
        return reversePaymentContext.getErn();
    }

    @Override
    String getExtOperationID() {
        return this.extOperationID;
    }

    @Override
    Serializable getOperationContext() {
        return reversePaymentContext;
    }

    TransactionItem getTran2Cancel() {
        return this.tran2cancel;
    }

    @Override
    String getTransactionID() {
        // The ID set by setTransactionID, when present, overrides the context's transaction ID.
        return resultTranID == null ? reversePaymentContext.getTransactionID() : resultTranID;
    }

    boolean isOrphan() {
        // A transaction ID that is null or empty makes the reversal orphan.
        return StringUtils.isEmpty(this.getTran2Cancel().getID());
    }

    void setAction(PaymentController.ReverseAction action) {
        reversePaymentContext.setAction(action);
    }

    @Override
    void setExtOperationID(String val) {
        this.extOperationID = val;
    }

    @Override
    void setTransactionID(String transactionID) {
        this.resultTranID = transactionID;
    }
}
