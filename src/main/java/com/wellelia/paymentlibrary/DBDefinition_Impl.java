/*
 * Implements the abstract database class on Room's open-helper machinery. createOpenHelper wraps a
 * delegate that creates, drops and validates the two tables and passes lifecycle events to
 * registered callbacks. The delegate's onOpen stores the opened database and starts the
 * invalidation tracker built by createInvalidationTracker. clearAllTables empties both tables in
 * one transaction and then compacts the file, and getTransactionDao lazily builds a single
 * TransactionDao_Impl bound to this database. Table and column definitions appear twice, in the
 * CREATE statements and in onValidateSchema, and the two must agree with each other and with the
 * stored schema.
 */
package com.wellelia.paymentlibrary;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class DBDefinition_Impl extends DBDefinition {
    /**
     * Cached DAO. It is volatile so that the unlocked read in getTransactionDao sees a fully
     * published instance created by another thread.
     */
    private volatile TransactionDao _transactionDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate version 1 matches the @Database version. The two hash strings passed after the
        // delegate are what RoomOpenHelper compares with the identity_hash stored in
        // room_master_table to decide whether the on-disk schema is the one described here.
        RoomOpenHelper helper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Each column type and NOT NULL flag here must match onValidateSchema. For
                // example, amount is REAL NOT NULL in this table, while the other table stores
                // amount as nullable TEXT.
                db.execSQL("CREATE TABLE IF NOT EXISTS `DBEntityDelayedTransaction` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `creationDate` INTEGER, `responseDate` INTEGER, `body` BLOB, `hash` TEXT, `amount` REAL NOT NULL, `responseCode` INTEGER, `referenceNumber` TEXT, `transactionNumber` INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `DBEntityOperationResult` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `resultCode` INTEGER, `errorDescription` TEXT, `authCode` TEXT, `maskedNumber` TEXT, `referenceNumber` TEXT, `cardholderName` TEXT, `appLabel` TEXT, `aid` TEXT, `tsi` TEXT, `tvr` TEXT, `cvm` TEXT, `cvmresult` TEXT, `amount` TEXT, `transactionNumber` TEXT, `tid` TEXT, `mid` TEXT, `slip` TEXT, `ref_1` TEXT, `ref_2` TEXT, `ref_3` TEXT, `ref_4` TEXT, `customer_email` TEXT, `mobile` TEXT, `source` TEXT, `extra` TEXT, `command` TEXT, `externalID` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed id keeps room_master_table to a single row, so
                // recreating the tables overwrites the stored identity hash instead of adding a
                // second row.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1d84db6f970383e6beee1e9635211605')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Runs when Room discards data during a destructive migration. Both tables are
                // dropped before any callback is told.
                db.execSQL("DROP TABLE IF EXISTS `DBEntityDelayedTransaction`");
                db.execSQL("DROP TABLE IF EXISTS `DBEntityOperationResult`");
                // mCallbacks may be null when no callbacks were registered. Otherwise each one
                // receives onDestructiveMigration in list order.
                if (DBDefinition_Impl.this.mCallbacks != null) {
                    int i = 0;

                    for(int size = DBDefinition_Impl.this.mCallbacks.size(); i < size; ++i) {
                        ((RoomDatabase.Callback)DBDefinition_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                    }
                }

            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (DBDefinition_Impl.this.mCallbacks != null) {
                    int i = 0;

                    for(int size = DBDefinition_Impl.this.mCallbacks.size(); i < size; ++i) {
                        ((RoomDatabase.Callback)DBDefinition_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }

            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is recorded and the invalidation tracker initialized before user
                // onOpen callbacks run, so callbacks that query or observe already see a ready
                // database.
                DBDefinition_Impl.this.mDatabase = db;
                DBDefinition_Impl.this.internalInitInvalidationTracker(db);
                if (DBDefinition_Impl.this.mCallbacks != null) {
                    int i = 0;

                    for(int size = DBDefinition_Impl.this.mCallbacks.size(); i < size; ++i) {
                        ((RoomDatabase.Callback)DBDefinition_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }

            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes any FTS content-sync triggers ahead of a migration. This schema has no
                // FTS tables, which matches the empty shadow-table map in
                // createInvalidationTracker.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // The expected layout is rebuilt column by column and compared with what
                // TableInfo.read finds on disk. The map capacity equals the column count: 9 here
                // and 28 for the second table.
                HashMap columns = new HashMap(9);
                // Column arguments are name, declared type, whether the column is NOT NULL, and
                // its position in the primary key. id has position 1; every other column has 0
                // because it is not part of the key.
                columns.put("id", new TableInfo.Column("id", "INTEGER", false, 1, (String)null, 1));
                columns.put("creationDate", new TableInfo.Column("creationDate", "INTEGER", false, 0, (String)null, 1));
                columns.put("responseDate", new TableInfo.Column("responseDate", "INTEGER", false, 0, (String)null, 1));
                columns.put("body", new TableInfo.Column("body", "BLOB", false, 0, (String)null, 1));
                columns.put("hash", new TableInfo.Column("hash", "TEXT", false, 0, (String)null, 1));
                // amount is the only column in either table flagged NOT NULL, mirroring the CREATE
                // statement. An existing table whose amount allows NULL would make the equals
                // check below fail.
                columns.put("amount", new TableInfo.Column("amount", "REAL", true, 0, (String)null, 1));
                columns.put("responseCode", new TableInfo.Column("responseCode", "INTEGER", false, 0, (String)null, 1));
                columns.put("referenceNumber", new TableInfo.Column("referenceNumber", "TEXT", false, 0, (String)null, 1));
                columns.put("transactionNumber", new TableInfo.Column("transactionNumber", "INTEGER", false, 0, (String)null, 1));
                HashSet foreignKeys = new HashSet(0);
                HashSet indices = new HashSet(0);
                TableInfo expected = new TableInfo("DBEntityDelayedTransaction", columns, foreignKeys, indices);
                TableInfo existing = TableInfo.read(db, "DBEntityDelayedTransaction");
                // The check stops at the first mismatching table and reports both layouts. A false
                // result marks the schema as invalid, so the second table is examined only when
                // the first matches.
                if (!expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "DBEntityDelayedTransaction(com.wellelia.paymentlibrary.DBEntityDelayedTransaction).\n Expected:\n" + expected + "\n Found:\n" + existing);
                } else {
                    // The same variables are reassigned with new objects for the second table, so
                    // nothing from the first table's map carries over.
                    columns = new HashMap(28);
                    columns.put("id", new TableInfo.Column("id", "INTEGER", false, 1, (String)null, 1));
                    columns.put("resultCode", new TableInfo.Column("resultCode", "INTEGER", false, 0, (String)null, 1));
                    columns.put("errorDescription", new TableInfo.Column("errorDescription", "TEXT", false, 0, (String)null, 1));
                    columns.put("authCode", new TableInfo.Column("authCode", "TEXT", false, 0, (String)null, 1));
                    columns.put("maskedNumber", new TableInfo.Column("maskedNumber", "TEXT", false, 0, (String)null, 1));
                    columns.put("referenceNumber", new TableInfo.Column("referenceNumber", "TEXT", false, 0, (String)null, 1));
                    columns.put("cardholderName", new TableInfo.Column("cardholderName", "TEXT", false, 0, (String)null, 1));
                    columns.put("appLabel", new TableInfo.Column("appLabel", "TEXT", false, 0, (String)null, 1));
                    columns.put("aid", new TableInfo.Column("aid", "TEXT", false, 0, (String)null, 1));
                    columns.put("tsi", new TableInfo.Column("tsi", "TEXT", false, 0, (String)null, 1));
                    columns.put("tvr", new TableInfo.Column("tvr", "TEXT", false, 0, (String)null, 1));
                    columns.put("cvm", new TableInfo.Column("cvm", "TEXT", false, 0, (String)null, 1));
                    columns.put("cvmresult", new TableInfo.Column("cvmresult", "TEXT", false, 0, (String)null, 1));
                    columns.put("amount", new TableInfo.Column("amount", "TEXT", false, 0, (String)null, 1));
                    columns.put("transactionNumber", new TableInfo.Column("transactionNumber", "TEXT", false, 0, (String)null, 1));
                    columns.put("tid", new TableInfo.Column("tid", "TEXT", false, 0, (String)null, 1));
                    columns.put("mid", new TableInfo.Column("mid", "TEXT", false, 0, (String)null, 1));
                    columns.put("slip", new TableInfo.Column("slip", "TEXT", false, 0, (String)null, 1));
                    columns.put("ref_1", new TableInfo.Column("ref_1", "TEXT", false, 0, (String)null, 1));
                    columns.put("ref_2", new TableInfo.Column("ref_2", "TEXT", false, 0, (String)null, 1));
                    columns.put("ref_3", new TableInfo.Column("ref_3", "TEXT", false, 0, (String)null, 1));
                    columns.put("ref_4", new TableInfo.Column("ref_4", "TEXT", false, 0, (String)null, 1));
                    columns.put("customer_email", new TableInfo.Column("customer_email", "TEXT", false, 0, (String)null, 1));
                    columns.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0, (String)null, 1));
                    columns.put("source", new TableInfo.Column("source", "TEXT", false, 0, (String)null, 1));
                    columns.put("extra", new TableInfo.Column("extra", "TEXT", false, 0, (String)null, 1));
                    columns.put("command", new TableInfo.Column("command", "TEXT", false, 0, (String)null, 1));
                    columns.put("externalID", new TableInfo.Column("externalID", "TEXT", false, 0, (String)null, 1));
                    foreignKeys = new HashSet(0);
                    indices = new HashSet(0);
                    expected = new TableInfo("DBEntityOperationResult", columns, foreignKeys, indices);
                    existing = TableInfo.read(db, "DBEntityOperationResult");
                    if (!expected.equals(existing)) {
                        return new RoomOpenHelper.ValidationResult(false, "DBEntityOperationResult(com.wellelia.paymentlibrary.DBEntityOperationResult).\n Expected:\n" + expected + "\n Found:\n" + existing);
                    } else {
                        // Reached only when both tables match. Success carries no message.
                        return new RoomOpenHelper.ValidationResult(true, (String)null);
                    }
                }
            }
        }, "1d84db6f970383e6beee1e9635211605", "dfcd987ee429b6f2c846f37a05ddee34");
        // The RoomOpenHelper is installed as the SQLite callback, so create, upgrade and open
        // events from the factory's helper flow through the delegate above. The database file name
        // comes from the configuration.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(helper);
        SupportSQLiteOpenHelper openHelper = configuration.sqliteOpenHelperFactory.create(builder.build());
        return openHelper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap shadowTables = new HashMap(0);
        HashMap viewTables = new HashMap(0);
        // Both maps are empty because there are no FTS shadow tables and no views. Writes to the
        // two listed tables are what the tracker reports to observers.
        return new InvalidationTracker(this, shadowTables, viewTables, new String[]{"DBEntityDelayedTransaction", "DBEntityOperationResult"});
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries were allowed, because
        // the deletes, checkpoint and VACUUM below block.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();

        try {
            // Both DELETEs commit together or not at all. If either throws,
            // setTransactionSuccessful is skipped and endTransaction in the finally block rolls
            // the transaction back.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `DBEntityDelayedTransaction`");
            writableDatabase.execSQL("DELETE FROM `DBEntityOperationResult`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The finally block runs even after a failed delete. A full WAL checkpoint moves
            // logged pages into the main file, and VACUUM then rebuilds the file to reclaim freed
            // space.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so VACUUM is skipped when this call sits
            // inside an outer transaction.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }

        }

    }

    @Override
    TransactionDao getTransactionDao() {
        // Fast path without locking once the DAO exists.
        if (this._transactionDao != null) {
            return this._transactionDao;
        } else {
            TransactionDao dao;
            synchronized(this) {
                // The field is re-checked under the lock, so two threads that both pass the first
                // check still create only one TransactionDao_Impl. The local dao carries the
                // result out of the synchronized block.
                if (this._transactionDao == null) {
                    this._transactionDao = new TransactionDao_Impl(this);
                }

                dao = this._transactionDao;
            }

            return dao;
        }
    }
}
