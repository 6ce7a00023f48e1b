/*
 * Creates and migrates the app-wide SQLite file "database.db", which holds users, organizations,
 * trade objects, their member links, read notifications, properties and SBP providers. onCreate
 * runs each table class's create statement for a fresh install. onUpgrade steps an older file
 * forward one version at a time.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database2.OrganizationMemberLinkDao;
import app.database2.OrganizationTable;
import app.database2.PropertyTable;
import app.database2.ReadNotificationTable;
import app.database2.SbpProviderTable;
import app.database2.TradeObjectDao;
import app.database2.TradeObjectMemberLinkDao;
import app.database2.UserDao;

public class MainDatabaseHelper extends SQLiteOpenHelper {
  /**
   * Raising this number makes existing installs run onUpgrade, so each increase needs a matching
   * step there.
   */
  private static final int DATABASE_VERSION = 6;

  private Context context;

  public MainDatabaseHelper(Context context) {
    super(context, "database.db", null, DATABASE_VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(new UserDao().buildCreateTableSql());
    db.execSQL(new OrganizationTable().buildCreateTableSql());
    db.execSQL(new OrganizationMemberLinkDao().buildCreateTableSql());
    db.execSQL(new TradeObjectMemberLinkDao().buildCreateTableSql());
    db.execSQL(new TradeObjectDao().buildCreateTableSql());
    db.execSQL(new ReadNotificationTable().buildCreateTableSql());
    db.execSQL(new PropertyTable().buildCreateTableSql());
    db.execSQL(new SbpProviderTable().buildCreateTableSql());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each step checks oldVersion and then increments it, so an old file falls through every later
    // step in order; e.g. from version 3 the steps for 3, 4 and 5 run. Versions 1 and 4 need no
    // schema change.
    if (oldVersion == 1) {
      oldVersion++;
    }
    if (oldVersion == 2) {
      db.execSQL(new PropertyTable().buildCreateTableSql());
      oldVersion++;
    }
    if (oldVersion == 3) {
      // Adds four person columns to the existing member link table instead of recreating it, so
      // stored links are kept.
      OrganizationMemberLinkDao dao = new OrganizationMemberLinkDao();
      db.execSQL(dao.getFirstNameColumnDefinition());
      db.execSQL(dao.getLastNameColumnDefinition());
      db.execSQL(dao.getPatronymicColumnDefinition());
      db.execSQL(dao.getInnColumnDefinition());
      oldVersion++;
    }
    if (oldVersion == 4) {
      oldVersion++;
    }
    if (oldVersion == 5) {
      // Last step with no increment; newVersion is never read, so the chain assumes version 6 is
      // the target.
      db.execSQL(new SbpProviderTable().buildCreateTableSql());
    }
  }
}
