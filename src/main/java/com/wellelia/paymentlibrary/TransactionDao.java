package com.wellelia.paymentlibrary;

/**
 * Room data access: store an operation result, queue a delayed transaction and return its row id,
 * delete the delayed transactions that were answered.
 */
interface TransactionDao {
    void insertOperationResult(OperationResult job);

    long insertDelayedTransaction(DelayedTransaction info);

    void deleteAnsweredTransactions();
}
