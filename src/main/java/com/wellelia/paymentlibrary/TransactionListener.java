/*
 * Receives SdkHandler's reports: progress steps such as ready, retry, PIN entry and card removal,
 * results with a success flag and message, and the collected transaction data.
 */
package com.wellelia.paymentlibrary;

interface TransactionListener {
    void onReady();
    void onRetry();
    void onPinEntry();
    void onProcessing();
    void onCancelled();
    void onCardRemoved();
    void onResult(boolean success, String desc);

    void onTransactionComplete(
            byte[] raw, byte[] card, byte[] ac, String appName,
            String aid, String name, String pan,
            int serviceType, byte serviceResult, String txc,
            String atc, String cvmResults, String cardData, String maskedCard);
}
