package com.wellelia.paymentlibrary;

/**
 * Three hooks: handle an operation result, return a duration for a delayed transaction, reset.
 */
interface TransactionDao {
    void handleEvent(OperationResult job);

    long getDuration(DelayedTransaction info);

    void reset();
}
