/*
 * Records which user has read which notification, one row per notification and user pair.
 * markAsRead adds a pair unless it is already stored, and findNotification looks up a single pair.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrinia.cashdesk.mobile.models.ReadNotification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadNotificationTable extends BaseTable<ReadNotification> {
    /**
     * Returns null both when no database helper is set and when no row matches. The notification
     * id is bound as its decimal string.
     */
    public ReadNotification findNotification(Integer notificationId, String userId) {
        ReadNotification notification = null;

        if (getDbHelper() != null) {
            SQLiteDatabase db = getDbHelper().getReadableDatabase();
            String where = String.format("%s = ? AND %s = ?", "NOTIFICATION_ID", "USER_ID");
            Cursor cursor = db.query(getTableName(), null, where, new String[]{Integer.toString(notificationId), userId}, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    notification = readEntity(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return notification;
    }

    protected ContentValues notificationToValues(ReadNotification notification) {
        ContentValues values = new ContentValues();
        // The model's id goes into NOTIFICATION_ID, not into the row's own _id. That _id is
        // assigned by AUTOINCREMENT and never read back by readEntity.
        values.put("NOTIFICATION_ID", notification.getId());
        values.put("USER_ID", notification.getUserId());

        return values;
    }

    public void markAsRead(Integer notificationId, String userId) {
        // Loads every stored pair for every user and scans them in memory, so the cost grows with
        // the whole table, not with one user's rows.
        List<ReadNotification> unreadList = findAll();
        // An empty table cannot hold the pair, so the pair is inserted without a scan.
        if (unreadList.isEmpty()) {
            insert(new ReadNotification(notificationId, userId));
        } else {
            boolean alreadyRead = false;
            for (ReadNotification notify : unreadList) {
                // Both the notification id and the user must match. The same notification read by
                // another user still gets its own row.
                if (notify.getId().equals(notificationId) && notify.getUserId().equals(userId)) {
                    alreadyRead = true;
                    break;
                }
            }
            if (!alreadyRead)
                insert(new ReadNotification(notificationId, userId));
        }
    }

    @Override
    protected Map<String, String> getColumns() {
        return new HashMap<String, String>() {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("NOTIFICATION_ID", "INTEGER");
            put("USER_ID", "TEXT");
        }};
    }

    @Override
    protected String getTableName() {
        return "READ_NOTIFICATIONS_TABLE";
    }

    @Override
    protected ReadNotification readEntity(Cursor c) {
        ReadNotification notification = new ReadNotification();
        notification.setId(this.getInteger(c, "NOTIFICATION_ID"));
        notification.setUserId(this.getString(c, "USER_ID"));
        return notification;
    }

    @Override
    protected ContentValues toContentValues(Object obj) {
        return notificationToValues((ReadNotification) obj);
    }
}
