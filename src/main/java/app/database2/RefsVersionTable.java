/*
 * Keeps one stored version number for each reference-data type, keyed by the type's enum name.
 * findInfo looks up a type's row, and getVersion reduces that row to a number, giving 0 when no
 * row exists yet.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrinia.cashdesk.mobile.models.RefsInfo;
import com.melrinia.cashdesk.mobile.models.RefsType;

import java.util.HashMap;
import java.util.Map;

public class RefsVersionTable extends AppTable<RefsInfo> {

    public RefsVersionTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public RefsVersionTable() {
        super(false);
    }

    public RefsInfo findInfo(RefsType refsType) {
        RefsInfo result = null;
        Cursor cursor = null;

        try {
            // Looks up the row by enum name, the same text infoToValues writes. Only the first
            // matching row is read.
            cursor = queryByColumn("name", refsType.name());

            if (cursor.moveToNext()) {
                result = readEntity(cursor);
            }

        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    public Long getVersion(RefsType refsType) {
        RefsInfo refsInfo = findInfo(refsType);
        // A version of 0 stands for a type that has never been recorded.
        return refsInfo == null ? 0L : refsInfo.getVersion();
    }

    protected ContentValues infoToValues(RefsInfo object) {
        ContentValues values = new ContentValues();
        if (object.getId() != null) {
            values.put("_id", object.getId());
        }
        // The type is stored by its enum name, so renaming a RefsType constant leaves its existing
        // rows unmatched.
        values.put("name", object.getType().name());
        values.put("version", object.getVersion());

        return values;
    }

    @Override
    public RefsInfo readEntity(Cursor cursor) {
        RefsInfo result = new RefsInfo(
                this.getLong(cursor, "_id"),
                RefsType.valueOf(this.getString(cursor, "name")),
                this.getLong(cursor, "version")
        );

        return result;
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return infoToValues((RefsInfo) object);
    }

    @Override
    protected Map<String, String> getColumns() {
        return new HashMap<String, String>() {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("name", "TEXT");
            put("version", "INTEGER");
        }};
    }

    @Override
    protected String getTableName() {
        return "refs_version";
    }
}
