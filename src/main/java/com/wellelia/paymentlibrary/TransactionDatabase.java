package com.wellelia.paymentlibrary;

import android.content.Context;

import androidx.room.Room;

/**
 * The library's own database of queued host requests and finished operations, over Room
 * (DBDefinition). The database is opened on first use.
 */
class TransactionDatabase {

    private static final String DATABASE_NAME = "gpb_transactions.db";

    private final Context context;
    private DBDefinition database;

    TransactionDatabase(Context context) {
        this.context = context;
    }

    private synchronized TransactionDao dao() {
        if (database == null) {
            database = Room.databaseBuilder(context, DBDefinition.class, DATABASE_NAME).build();
        }
        return database.getTransactionDao();
    }

    /**
     * Queues a host request; returns its row id.
     */
    long insertTransaction(DelayedTransaction transaction) {
        return dao().insertDelayedTransaction(transaction);
    }

    /**
     * A new business day starts: queued requests that were answered are dropped.
     */
    void onDayOpened() {
        dao().deleteAnsweredTransactions();
    }
}
