/*
 * Creates and migrates a per-user SQLite file named after the username, e.g. "cashier1" gives
 * "cashier1_database.db". The file holds nomenclature, receipts with their items and history,
 * device info, reference versions, card pay systems and trade object nomenclature. onCreate builds
 * every table at the current schema, and onUpgrade brings an older file forward step by step.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database2.CardPaySystemTable;
import app.database2.KkmInfoTable;
import app.database2.NomenclatureTable;
import app.database2.ReceiptDao;
import app.database2.ReceiptHistoryTable;
import app.database2.ReceiptItemTable;
import app.database2.RefsVersionTable;
import app.database2.TradeObjectNomenclatureTable;

public class UserDatabaseHelper extends SQLiteOpenHelper {
  /**
   * Raising this number makes existing user files run onUpgrade, so each increase needs a matching
   * step there.
   */
  private static final int DATABASE_VERSION = 7;

  public UserDatabaseHelper(Context context, String username) {
    super(context, String.format("%s_database.db", username), null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(new NomenclatureTable().buildCreateTableSql());
    db.execSQL(new ReceiptDao().buildCreateTableSql());
    db.execSQL(new ReceiptItemTable().buildCreateTableSql());
    db.execSQL(new ReceiptHistoryTable().buildCreateTableSql());
    db.execSQL(new KkmInfoTable().buildCreateTableSql());
    db.execSQL(new RefsVersionTable().buildCreateTableSql());
    db.execSQL(new CardPaySystemTable().buildCreateTableSql());
    db.execSQL(new TradeObjectNomenclatureTable().buildCreateTableSql());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Every step except the last increments oldVersion, so a file from version 1 passes through
    // all six steps in order.
    if (oldVersion == 1) {
      db.execSQL(new ReceiptDao().locationColumn());
      oldVersion++;
    }
    if (oldVersion == 2) {
      db.execSQL(new CardPaySystemTable().buildCreateTableSql());
      oldVersion++;
    }
    if (oldVersion == 3) {
      db.execSQL(new ReceiptDao().cardReaderProviderColumn());
      db.execSQL(new ReceiptDao().cardTransactionIdColumn());
      db.execSQL(new ReceiptDao().slipColumn());
      oldVersion++;
    }
    if (oldVersion == 4) {
      // The device info table is dropped and rebuilt rather than altered, so device rows stored
      // before this step are lost.
      db.execSQL("DROP TABLE IF EXISTS 'kkm_info'");
      db.execSQL(new KkmInfoTable().buildCreateTableSql());

      // Adds the organization id column to the card pay system table created at step 2 or by
      // onCreate.
      db.execSQL(new CardPaySystemTable().buildOrganizationIdColumnSql());
      oldVersion++;
    }
    if (oldVersion == 5) {
      ReceiptDao receiptDao = new ReceiptDao();
      // Nine new receipt columns, each added by its own statement, since one execSQL call runs a
      // single statement.
      db.execSQL(receiptDao.errorColumn());
      db.execSQL(receiptDao.receiptContentColumn());
      db.execSQL(receiptDao.localReceiptNumberColumn());
      db.execSQL(receiptDao.fpIdColumn());
      db.execSQL(receiptDao.receiptCodeColumn());
      db.execSQL(receiptDao.cashierNameColumn());
      db.execSQL(receiptDao.cashierInnColumn());
      db.execSQL(receiptDao.mainReceiptIdColumn());
      db.execSQL(receiptDao.recreatedReceiptIdColumn());
      oldVersion++;
    }
    // Final step with no increment: it adds the trade object nomenclature table and a custom
    // column on nomenclature.
    if (oldVersion == 6) {
      db.execSQL(new TradeObjectNomenclatureTable().buildCreateTableSql());
      db.execSQL(new NomenclatureTable().buildCustomColumnSql());
    }
  }
}
