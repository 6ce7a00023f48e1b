/*
 * Builds the server request that cancels or returns an existing transaction, combining the stored
 * TransactionItem with the caller's options held in a PaymentState. Callers set the item through
 * withTransactionItem, which also fills a missing currency and amount from it. That call must come
 * before buildRequest or the amount and input-type checks, since those dereference the item.
 * buildRequest picks one ApiRequests call: a reader-specific card path, an orphan reverse when the
 * item has no ID, a cancel or return without reader data when the item's flags allow it, or else a
 * reverse that carries reader data.
 */
package com.galvevik.sdk;

import android.content.Context;

import com.galvevik.sdk.entities.TransactionItem;
import com.galvevik.sdk.entities.TransactionResponse;
import com.galvevik.sdk.hardware.reader.IReaderHandler;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

import devices.ReaderInfo;

class PaymentRequest extends BaseTransaction {

    /**
     * Lazily built set of the input types allowed for the reversal; getInputTypes fills it.
     */
    private HashSet inputTypes;
    private String overrideId;
    private TransactionItem transactionItem;
    /**
     * Holds the value from setAccessCode; it is sent as the lookup value on the TTK and SOFTPOS
     * card paths.
     */
    private String cardData;
    private PaymentState paymentState;


    PaymentRequest(Session session, PaymentState paymentState) {
        super(session);
        this.paymentState = paymentState;
    }

    @Override
    void setAccessCode(String accessCode) {
        cardData = accessCode;
    }

    @Override
    void setRequestId(String id) {
        overrideId = id;
    }

    @Override
    TransactionResponse buildRequest(Context context) {
        // isCardPayment is false whenever isReturn is true, so these reader-specific paths run
        // only when the reversal goes through a reader. Other reader types fall through to the
        // generic reverse below.
        if (isCardPayment()) {
            if (getReaderType() == PaymentController.ReaderType.TTK) {
                return ApiRequests.PaymentApi.reSubmitByRrn(context, getSession(), cardData,
                        null, null, null, paymentState.getExtra(), null, paymentState.getReceiptEmail(),
                        paymentState.getReceiptPhone(), paymentState.getExtId(), paymentState.getExtTranData(), paymentState.isExtFlag(),
                        paymentState.isExtOption(), paymentState.getExtNote());
            } else if(getReaderType()==PaymentController.ReaderType.SOFTPOS){
                // The SOFTPOS result is ReportApi.getHistoryById for cardData, repackaged by
                // fromOutcome as a single-transaction response.
                return TransactionResponse.fromOutcome(ApiRequests.ReportApi.getHistoryById(context, getSession(), cardData));
            }
        }

        PaymentController.PaymentInputType inputType = getInputType();
        String typeStr = getReaderTypeName();
        String data = getReaderData();
        ReaderInfo readerInfo = getReaderInfo();

        // Fallback is set only for a swipe made while isFlagged() is true.
        boolean isFallback = false;
        if (isFlagged() && (inputType == PaymentController.PaymentInputType.SWIPE)) {
            isFallback = true;
        }

        // Reader type name, data and info are cleared for any input other than swipe, chip or NFC,
        // so the later calls receive nulls for them.
        if (inputType!=PaymentController.PaymentInputType.SWIPE && inputType!=PaymentController.PaymentInputType.CHIP && inputType!=PaymentController.PaymentInputType.NFC) {
            typeStr = null;
            data = null;
            readerInfo = null;
        }

        // An item with an empty ID can't be referenced, so the reverse is built from the state's
        // reverse action, amount and reference plus any reader data.
        if (isIdMissing()) {
            return ApiRequests.ReverseApi.submitOrphanReverse(context, getSession(), typeStr,
                    data, readerInfo, isFallback, inputType, paymentState.getReverseAction(), paymentState.getAmount(), paymentState.getReference(),
                    paymentState.getExtra(), paymentState.getReceiptEmail(), paymentState.getReceiptPhone(), paymentState.getExtId(),
                    paymentState.getExtTranData(), paymentState.isExtFlag(), paymentState.isExtOption(), paymentState.getExtNote());
        }

        // The item's flags allow this action for this amount, so no reader data is sent; the
        // reverse action goes as its value, or as null when unset.
        if (isReturn()) {
            return ApiRequests.ReverseApi.submitCancelReturn(context, getSession(), getTransactionItem().getId(),
                    paymentState.getReverseAction() == null ? null : paymentState.getReverseAction().getValue(), isPartialAmount(), paymentState.getAmount(),
                    paymentState.getExtra(), paymentState.getReceiptEmail(), paymentState.getReceiptPhone(), paymentState.getExtId(), paymentState.getExtTranData(), paymentState.isExtFlag(), paymentState.isExtOption(), paymentState.getExtNote());
        }

        // Remaining case: reverse by item ID, with whatever reader data survived the filter above.
        return ApiRequests.ReverseApi.submitReverse(context, getSession(), getTransactionItem().getId(), typeStr,
                data, readerInfo, isFallback, inputType, paymentState.getReverseAction()!=null?paymentState.getReverseAction().getValue():null, isPartialAmount(),
                paymentState.getAmount(), paymentState.getExtra(), paymentState.getReceiptEmail(), paymentState.getReceiptPhone(),
                paymentState.getExtId(), paymentState.getExtTranData(), paymentState.isExtFlag(), paymentState.isExtOption(), paymentState.getExtNote());
    }

    PaymentController.ReverseAction getReverseAction() {
        return paymentState.getReverseAction();
    }

    /**
     * Uses the item's ReverseCPInputTypes list when present. Otherwise an original chip or NFC
     * payment maps to swipe only, and any other original type is reused as is. Returns null while
     * no item is set, and tries again on the next call; once built, the set is kept.
     */
    HashSet getInputTypes() {
        if (inputTypes == null) {
            TransactionItem transactionItem = getTransactionItem();
            if (transactionItem != null) {
                inputTypes = new HashSet();

                if (transactionItem.getReverseInputTypes() != null) {
                    inputTypes.addAll(transactionItem.getReverseInputTypes());
                } else {
                    if (transactionItem.getInputType() == PaymentController.PaymentInputType.CHIP || transactionItem.getInputType() == PaymentController.PaymentInputType.NFC) {
                        inputTypes.add(PaymentController.PaymentInputType.SWIPE);
                    } else {
                        inputTypes.add(transactionItem.getInputType());
                    }
                }
            }
        }
        return inputTypes;
    }

    TransactionItem getTransactionItem() {
        return transactionItem;
    }

    boolean isReturn() {
        TransactionItem transactionItem = getTransactionItem();
        if (transactionItem != null) {

            // A null reverse action is treated as CANCEL here.
            PaymentController.ReverseAction action = paymentState.getReverseAction();
            if (action==null)
                action = PaymentController.ReverseAction.CANCEL;

            // The partial flag allows any amount; the full flag allows only the full amount. For
            // example, a RETURN of 5 on a 10 item with only CanReturnCNP true gives false.
            switch (action) {
                case RETURN:
                    return transactionItem.canReturnPartial() ||
                            (transactionItem.canReturn() && !isPartialAmount());

                case CANCEL:
                default:
                    return transactionItem.canCancelPartial() ||
                            (transactionItem.canCancel() && !isPartialAmount());
            }
        }
        return false;
    }

    /**
     * Precondition: a transaction item must be set.
     */
    boolean isIdMissing() {
        return StringUtils.isEmpty(getTransactionItem().getId());
    }

    /**
     * True when the requested amount is below the item's Amount, with both scaled to the
     * currency's getE() places using HALF_UP. For example, at scale 2, 4.50 against 10.00 is
     * partial and 10.00 against 10.00 is not. Requires a currency, an amount and an item.
     */
    boolean isPartialAmount(){
        return BigDecimal.valueOf(paymentState.getAmountValue()).setScale(paymentState.getCurrency().getE(), RoundingMode.HALF_UP)
                .compareTo(BigDecimal.valueOf(getTransactionItem().getAmount()).setScale(paymentState.getCurrency().getE(), RoundingMode.HALF_UP)) < 0;
    }

    boolean hasOnlyCardInputs() {
        // Reads the field directly, not getInputTypes(), so it returns true until that set is
        // built. After that, any cash, prepaid, credit, outer-card or other type makes it false.
        return (inputTypes == null ||
                (!inputTypes.contains(PaymentController.PaymentInputType.CASH) &&
                        !inputTypes.contains(PaymentController.PaymentInputType.PREPAID) &&
                        !inputTypes.contains(PaymentController.PaymentInputType.CREDIT) &&
                        !inputTypes.contains(PaymentController.PaymentInputType.OUTER_CARD) &&
                        !inputTypes.contains(PaymentController.PaymentInputType.OTHER)));
    }

    void setReverseAction(PaymentController.ReverseAction action) {
        paymentState.setReverseAction(action);
    }

    PaymentRequest withTransactionItem(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;

        // Currency is filled only when unset. The loop has no break, so if several currencies
        // match the item's CurrencyID, the last one in values() order is kept.
        if (paymentState.getCurrency() == null) {
            for (PaymentController.Currency curr : PaymentController.Currency.values()) {
                if (String.valueOf(curr.getCode()).equals(transactionItem.getCurrencyId())) {
                    paymentState.setCurrency(curr);
                }
            }
        }

        // A missing amount defaults to the item's effective amount, which itself falls back to
        // Amount.
        if (paymentState.getAmountValue() == null) {
            paymentState.setAmount(transactionItem.getEffectiveAmount());
        }

        return this;
    }

    @Override
    boolean isCardPayment() {
        // A request for which isReturn is true never counts as a card payment. Otherwise it does
        // when the input type is null or a card type, or when the input set holds no non-card
        // types.
        return (!isReturn() &&
                (hasOnlyCardInputs() || getInputType() == null || getInputType().isCard()));
    }

    @Override
    boolean supportsChip() {
        // Each supports check needs the type in the item's allowed reverse inputs and the matching
        // bit in the state's input-method mask.
        return getInputTypes() != null &&
                getInputTypes().contains(PaymentController.PaymentInputType.CHIP) &&
                paymentState.isInputMethodAllowed(PaymentController.CardInputMethod.CHIP);
    }

    @Override
    boolean supportsNfc() {
        return getInputTypes() != null &&
                getInputTypes().contains(PaymentController.PaymentInputType.NFC) &&
                paymentState.isInputMethodAllowed(PaymentController.CardInputMethod.NFC);
    }

    @Override
    boolean supportsSwipe() {
        return getInputTypes() != null &&
                getInputTypes().contains(PaymentController.PaymentInputType.SWIPE) &&
                paymentState.isInputMethodAllowed(PaymentController.CardInputMethod.SWIPE);
    }

    @Override
    String getAcquirerCode() {
        return null;
    }

    @Override
    double getAmount() {
        // A missing amount reports as 0.
        return paymentState.getAmountValue() == null ? 0 : paymentState.getAmountValue();
    }

    @Override
    IReaderHandler.TransactionType getTransactionType() {
        // Only an explicit CANCEL maps to CANCEL; null or any other action gives RETURN.
        return paymentState.getReverseAction() == PaymentController.ReverseAction.CANCEL ? IReaderHandler.TransactionType.CANCEL : IReaderHandler.TransactionType.RETURN;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return paymentState.getCurrency();
    }

    @Override
    String getTitle() {
        return getTransactionItem() == null ? null : getTransactionItem().getDescription();
    }

    @Override
    int getErnCode() {
        return paymentState.getErnCode();
    }

    @Override
    String getExtId() {
        return paymentState.getExtId();
    }

    @Override
    String getAccessCode() {
        return cardData;
    }

    @Override
    String getExtTranData() {
        return paymentState.getExtTranData();
    }

    @Override
    Serializable getTransactionData() {
        // The whole state object is returned as the serializable payload.
        return paymentState;
    }

    @Override
    String getTransactionId() {
        // An ID given through setRequestId takes priority over the state's ID.
        return overrideId == null ? paymentState.getId() : overrideId;
    }


}
