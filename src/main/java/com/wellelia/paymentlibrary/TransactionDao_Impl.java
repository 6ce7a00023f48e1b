/*
 * Writes rows to the local SQLite database through Room. Two insertion adapters turn
 * DelayedTransaction and OperationResult objects into positional INSERT OR REPLACE statements, and
 * a shared statement removes delayed transactions once they hold a response code. The constructor
 * builds all three statements once. Each public method first asserts that it is not inside a
 * suspending transaction, then runs exactly one statement. responseCode links the two
 * delayed-transaction paths: insertDelayedTransaction may store it as NULL, and
 * deleteAnsweredTransactions removes only the rows where it is set.
 */
package com.wellelia.paymentlibrary;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room data access for queued requests and operation results. Each write runs in its own
 * transaction. It commits only once setTransactionSuccessful is reached, and an exception rolls it
 * back in endTransaction.
 */
public final class TransactionDao_Impl implements TransactionDao {
    /**
     * The database every method opens its transaction on. The adapters and the shared statement
     * are bound to the same instance.
     */
    private final RoomDatabase database;
    /**
     * Maps a DelayedTransaction onto one row of DBEntityDelayedTransaction.
     */
    private final EntityInsertionAdapter<DelayedTransaction> delayedTransactionAdapter;
    /**
     * Maps an OperationResult onto one row of DBEntityOperationResult.
     */
    private final EntityInsertionAdapter<OperationResult> operationResultAdapter;
    /**
     * Built once and reused by every call to deleteAnsweredTransactions.
     */
    private final SharedSQLiteStatement deleteRespondedStatement;

    public TransactionDao_Impl(RoomDatabase database) {
        this.database = database;
        // Bind positions 1..9 must follow the column list in createQuery. Adding or reordering a
        // column means changing both together.
        delayedTransactionAdapter = new EntityInsertionAdapter<DelayedTransaction>(database) {
            // Room calls this with the compiled INSERT before executing it. Each position must be
            // bound, to a value or to NULL.
            @Override
            public void bind(SupportSQLiteStatement statement, DelayedTransaction entity) {
                Long id = entity.id;
                // A null id is bound as NULL, so SQLite chooses the row id. A set id makes INSERT
                // OR REPLACE overwrite the row with that id.
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, id);
                }
                // Dates are stored as epoch milliseconds, and a null date becomes a NULL column.
                Long creationDate = DateConverter.toEpochMillis(entity.creationDate);
                if (creationDate == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, creationDate);
                }
                Long responseDate = DateConverter.toEpochMillis(entity.responseDate);
                if (responseDate == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, responseDate);
                }
                // The request body is stored as a BLOB.
                byte[] body = entity.body;
                if (body == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindBlob(4, body);
                }
                // The hash is stored as text in column 5.
                String hash = entity.hash;
                if (hash == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, hash);
                }
                // amount is a primitive double, so it is never NULL, and an unset value is stored
                // as 0.0.
                statement.bindDouble(6, entity.amount);
                // NULL here marks the request as unanswered. deleteAnsweredTransactions keeps such
                // rows and deletes any row with a code, including 0.
                Integer responseCode = entity.responseCode;
                if (responseCode == null) {
                    statement.bindNull(7);
                } else {
                    // The Integer is unboxed and widened to long, because SQLite binds integers as
                    // 64-bit values.
                    statement.bindLong(7, responseCode.intValue());
                }
                String referenceNumber = entity.referenceNumber;
                if (referenceNumber == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, referenceNumber);
                }
                Integer transactionNumber = entity.transactionNumber;
                // Like responseCode, a missing transaction number becomes NULL rather than 0.
                if (transactionNumber == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, transactionNumber.intValue());
                }
            }

            @Override
            public String createQuery() {
                // On an id conflict, SQLite's REPLACE deletes the existing row and inserts this
                // one, so the old row's values are not merged in.
                return "INSERT OR REPLACE INTO `DBEntityDelayedTransaction` (`id`,`creationDate`,`responseDate`,`body`,`hash`,`amount`,`responseCode`,`referenceNumber`,`transactionNumber`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        // Positions 1..28 follow the column list in createQuery. Several columns are named
        // differently from their fields (terminalId -> tid, merchantId -> mid, ref1 -> ref_1,
        // customerEmail -> customer_email, externalId -> externalID), so match them by position,
        // not by name.
        operationResultAdapter = new EntityInsertionAdapter<OperationResult>(database) {
            // Apart from id and resultCode, every value is bound as text, including amount and
            // transactionNumber. This differs from DelayedTransaction, where amount is a REAL
            // bound with bindDouble.
            @Override
            public void bind(SupportSQLiteStatement statement, OperationResult entity) {
                Long id = entity.id;
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, id);
                }
                // resultCode goes to column 2 as an integer, and a missing code becomes NULL.
                Integer resultCode = entity.resultCode;
                if (resultCode == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, resultCode.intValue());
                }
                String errorDescription = entity.errorDescription;
                if (errorDescription == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, errorDescription);
                }
                String authCode = entity.authCode;
                if (authCode == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, authCode);
                }
                String maskedNumber = entity.maskedNumber;
                if (maskedNumber == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, maskedNumber);
                }
                String referenceNumber = entity.referenceNumber;
                if (referenceNumber == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, referenceNumber);
                }
                String cardholderName = entity.cardholderName;
                if (cardholderName == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, cardholderName);
                }
                String appLabel = entity.appLabel;
                if (appLabel == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, appLabel);
                }
                String aid = entity.aid;
                if (aid == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, aid);
                }
                String tsi = entity.tsi;
                if (tsi == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, tsi);
                }
                String tvr = entity.tvr;
                if (tvr == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, tvr);
                }
                String cvm = entity.cvm;
                if (cvm == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, cvm);
                }
                // cvmResult is bound to the lowercase column cvmresult at position 13, right after
                // cvm at 12.
                String cvmResult = entity.cvmResult;
                if (cvmResult == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, cvmResult);
                }
                // amount is stored as the text it holds, so it is not converted or rounded here.
                String amount = entity.amount;
                if (amount == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, amount);
                }
                String transactionNumber = entity.transactionNumber;
                if (transactionNumber == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, transactionNumber);
                }
                String terminalId = entity.terminalId;
                if (terminalId == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, terminalId);
                }
                String merchantId = entity.merchantId;
                if (merchantId == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, merchantId);
                }
                String slip = entity.slip;
                if (slip == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, slip);
                }
                String ref1 = entity.ref1;
                if (ref1 == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, ref1);
                }
                String ref2 = entity.ref2;
                if (ref2 == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, ref2);
                }
                String ref3 = entity.ref3;
                if (ref3 == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, ref3);
                }
                String ref4 = entity.ref4;
                if (ref4 == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, ref4);
                }
                String customerEmail = entity.customerEmail;
                if (customerEmail == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, customerEmail);
                }
                String mobile = entity.mobile;
                if (mobile == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, mobile);
                }
                String source = entity.source;
                if (source == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, source);
                }
                String extra = entity.extra;
                if (extra == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, extra);
                }
                String command = entity.command;
                if (command == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindString(27, command);
                }
                // externalId is the last of the 28 positions and fills column externalID.
                String externalId = entity.externalId;
                if (externalId == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, externalId);
                }
            }

            @Override
            public String createQuery() {
                // The query has 28 placeholders, one for each bind position above. A mismatch in
                // count makes the insert fail at runtime.
                return "INSERT OR REPLACE INTO `DBEntityOperationResult` (`id`,`resultCode`,`errorDescription`,`authCode`,`maskedNumber`,`referenceNumber`,`cardholderName`,`appLabel`,`aid`,`tsi`,`tvr`,`cvm`,`cvmresult`,`amount`,`transactionNumber`,`tid`,`mid`,`slip`,`ref_1`,`ref_2`,`ref_3`,`ref_4`,`customer_email`,`mobile`,`source`,`extra`,`command`,`externalID`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Room reuses one compiled instance of this statement while it is free, so every acquire
        // must be paired with a release.
        deleteRespondedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // IS NOT NULL keeps rows still waiting for a response and removes every row that
                // has a code, whatever its value.
                return "DELETE FROM DBEntityDelayedTransaction WHERE responseCode is not null";
            }
        };
    }

    @Override
    public void insertOperationResult(OperationResult or) {
        // Room throws here if the thread is inside a suspending (coroutine) transaction, where
        // this blocking transaction is not allowed.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Because the insert is INSERT OR REPLACE, an entity with an existing id overwrites
            // that row. The new row id is not returned to the caller.
            operationResultAdapter.insert(or);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long insertDelayedTransaction(DelayedTransaction dt) {
        // The same assertion as in insertOperationResult, made before the transaction opens.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        long insertedId;
        try {
            // Returns the row id of the inserted row, or of the replacing row when the id already
            // existed.
            insertedId = delayedTransactionAdapter.insertAndReturnId(dt);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Read only after the commit. If the insert throws, the exception propagates and no id is
        // returned.
        return insertedId;
    }

    // deletes delayed transactions that already got a response
    @Override
    public void deleteAnsweredTransactions() {
        database.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in finally, so the shared statement goes
        // back for reuse even when the delete fails.
        SupportSQLiteStatement statement = deleteRespondedStatement.acquire();
        database.beginTransaction();
        try {
            // The number of rows deleted is discarded, so the caller cannot tell whether any rows
            // were removed.
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            // The transaction is ended before the statement is released, so the statement is not
            // handed out again while this transaction is still open.
            database.endTransaction();
            deleteRespondedStatement.release(statement);
        }
    }
}
