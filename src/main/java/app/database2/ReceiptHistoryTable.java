/*
 * Keeps an action log per receipt. Each row holds the receipt id, the current user's device token,
 * an integer action type, a time in milliseconds and a description. addNow and addAtTime append
 * entries, findLatest and the list methods read them back, and deleteByReceipt removes a receipt's
 * whole log. Direct deletes call App.notifyUriChanged with the table's content URI so that
 * observers can reload.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.ActionType;
import com.melrinia.cashdesk.mobile.models.ReceiptHistory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiptHistoryTable extends AppTable<ReceiptHistory> {

    public ReceiptHistoryTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public ReceiptHistoryTable() {
        // Uses the helper from App.getInstance().getDatabase().
        this(App.getInstance().getDatabase());
    }

    public void addNow(String receiptId, ActionType type, String description) {
        // The time is the device clock in epoch milliseconds at the moment of the call.
        addAtTime(receiptId, type, description, Calendar.getInstance().getTimeInMillis());
    }

    public void addAtTime(String receiptId, ActionType type, String description, Long actionTime) {
        ReceiptHistory history = new ReceiptHistory();
        history.setReceiptId(receiptId);
        // Requires a current user in App, because the device token is taken from that user rather
        // than passed in.
        history.setDeviceToken(App.getInstance().getCurrentUser().getDeviceToken());
        // Stores the numeric type.type, so readEntity gives back an integer, not an ActionType.
        history.setActionType(type.type);
        history.setActionDescription(description);
        history.setActionTime(actionTime);
        this.insert(history);
    }

    public void deleteByReceipt(String receiptId) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();

        String where = String.format("%s = ?", "receipt_id");

        db.delete(this.getTableName(), where, new String[]{receiptId});

        // db.delete does not go through insert, so observers of the content URI are notified here
        // explicitly.
        App.notifyUriChanged(getContentUri());
    }

    public ReceiptHistory findLatest(String receiptId, ActionType actionType) {
        Cursor cursor = null;
        ReceiptHistory result = null;

        try {
            SQLiteDatabase db = this.getDbHelper().getReadableDatabase();

            String where = String.format("%s = ? AND %s = ?", "receipt_id", "action_type");
            // Sorting newest first makes the first row the latest entry of that type. Two entries
            // with the same time come back in no set order.
            String orderBy = "action_time DESC";

            // The type code is bound as its decimal string, the way query arguments are passed to
            // SQLite.
            cursor = db.query(this.getTableName(), null, where, new String[]{receiptId, Integer.toString(actionType.type)}, null, null, orderBy);

            if (cursor.moveToNext()) {
                result = readEntity(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The caller owns the returned cursor and must close it. Entries come back oldest first.
     */
    public Cursor queryByReceipt(String receiptId) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        String where = String.format("%s = ?", "receipt_id");
        String orderBy = "action_time ASC";

        return db.query(getTableName(), null, where, new String[]{receiptId}, null, null, orderBy);
    }

    public List<ReceiptHistory> listByReceipt(String receiptId) {
        Cursor cursor = null;
        try {
            cursor = queryByReceipt(receiptId);
            return readList(cursor);
        } finally {
            // The cursor is closed even when readList throws.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Matches action_type against the ActionType.ERROR code. The table
     * name is written out here and must stay equal to getTableName. Rows come in no set order.
     */
    public List<ReceiptHistory> listErrors(String receiptId) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        String sql = "SELECT * FROM receipt_history WHERE receipt_id = ? AND action_type = ?";
        String[] whereArgs = {receiptId, String.valueOf(ActionType.ERROR.getCode())};
        Cursor cursor = db.rawQuery(sql, whereArgs);
        try {
            return readList(cursor);
        } finally {
            cursor.close();
        }
    }

    protected ContentValues historyToValues(ReceiptHistory object) {
        ContentValues values = new ContentValues();
        // A null id is left out so that the AUTOINCREMENT key assigns one on insert.
        if (object.getId() != null) {
            values.put("_id", object.getId());
        }
        values.put("receipt_id", object.getReceiptId());
        values.put("device_token", object.getDeviceToken());
        values.put("action_type", object.getActionType());
        values.put("action_time", object.getActionTime());
        values.put("action_description", object.getActionDescription());
        return values;
    }

    @Override
    protected ReceiptHistory readEntity(Cursor cursor) {
        ReceiptHistory result = new ReceiptHistory();

        // The integer key is read back as a string.
        result.setId(this.getString(cursor, "_id"));
        result.setReceiptId(this.getString(cursor, "receipt_id"));
        result.setDeviceToken(this.getString(cursor, "device_token"));
        result.setActionType(this.getInteger(cursor, "action_type"));
        result.setActionTime(this.getLong(cursor, "action_time"));
        result.setActionDescription(this.getString(cursor, "action_description"));

        return result;
    }


    @Override
    protected ContentValues toContentValues(Object object) {
        return historyToValues((ReceiptHistory) object);
    }

    @Override
    protected Map<String, String> getColumns() {
        return new HashMap<String, String>() {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("receipt_id", "TEXT");
            put("device_token", "TEXT");
            put("action_type", "INTEGER");
            put("action_time", "INTEGER");
            put("action_description", "TEXT");
        }};
    }

    @Override
    protected String getTableName() {
        return "receipt_history";
    }

}
