/*
 * Declares the Room database over the DelayedTransaction and OperationResult entities, with
 * DateConverter for dates, exposing one DAO accessor.
 */
package com.wellelia.paymentlibrary;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {DelayedTransaction.class,OperationResult.class}, version = 1)
@TypeConverters({DateConverter.class})
abstract class DBDefinition extends RoomDatabase {
    abstract TransactionDao getTransactionDao();

}
