/*
 * Declares the operations of a card-reader handler: registering a ReaderListener, configuring the
 * device, toggling beep, LED and polling, running sale, cancel or return transactions, and pause,
 * start and stop control.
 */
package com.galvevik.sdk.hardware.reader;

import java.util.Hashtable;

public interface IReaderHandler {
    enum TransactionType {
        SALE,
        CANCEL,
        RETURN
    }

    enum MifareOperation {
        ADD,
        REDUCE,
        RESTORE
    }

    void setListener(ReaderListener listener);

    /**
     * The Hashtable is raw, so its keys and values are not type-checked.
     */
    void setConfig(Hashtable config);

    void setBeepEnabled(boolean enabled);

    void setLedEnabled(boolean enabled);

    void cancel();

    void setPollingEnabled(boolean enabled);

    void reset();

    void startTransaction(TransactionType type, double amount, String currency, int timeout);

    void showMessage(String message);

    boolean isConnected();

    void showError(String  message);

    void restartTransaction(TransactionType type, double amount, String currency, int timeout);

    void ejectCard();

    void pause();

    void start();

    void stop();
}
