/*
 * Callbacks that a host application implements for a payment run. Some methods return decisions to
 * the caller: canPay, selectOption, selectInputType, shouldRetry and isCancelable. The rest
 * receive titles, messages, reader events, amount changes, failures and the final
 * TransactionResult. shouldRetry gets the same error, host and code arguments as onFailure.
 */
package com.galvevik.sdk;

import com.galvevik.sdk.PaymentController.PaymentError;
import com.galvevik.sdk.PaymentController.PaymentInputType;
import com.galvevik.sdk.PaymentController.ReaderEvent;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

 public interface PaymentCallback{

    boolean canPay(List peripheralControllers, double amount);

    int selectOption(List peripheralControllers);

    PaymentInputType selectInputType(List inputTypes);

    void showTitle(String message);

    void showMessage(String message);

    void hideProgress();

    void onReady();

    void onConfirm(boolean success, String transactionId, boolean requestLocalSignature);

    void onDataReceived(String title, Hashtable data);

    void onReaderEvent(ReaderEvent event, Map data);

    void onAmountChanged(double amountChanged);

    void onFailure(PaymentError error, String host, int code);

    boolean shouldRetry(PaymentError error, String host, int code);

    void onTransactionResult(TransactionResult transactionResult);

    void onFinished();

    void setEnabled(boolean enabled);

    void setProcessing(boolean processing);

    boolean isCancelable();
}
