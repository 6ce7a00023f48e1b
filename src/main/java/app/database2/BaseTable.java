/*
 * Generic SQLite table layer. Subclasses supply four things: the table name, a column map, a
 * row-to-entity reader and an entity-to-ContentValues writer. The methods here use those to build
 * schema SQL, run queries and perform writes. Each base write method that completes notifies the
 * table's content URI and then invalidates the cache. When caching is enabled, findById loads the
 * whole table once into a map keyed by the _id text and serves lookups from it until the next
 * invalidation. The typed cursor getters return null when the column is absent from the result
 * set.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melrinia.cashdesk.mobile.application.App;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.util.MoneyMath;

abstract public class BaseTable<T>
{
    /**
     * Source of every readable and writable database handle used below; fixed at construction.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Null until loadCache fills it and reset to null by invalidateCache; keys are _id values read
     * as strings.
     */
    private Map<String, T> cache;
    /**
     * When false, findById always queries the database and invalidateCache does nothing.
     */
    private boolean cacheEnabled;

    /**
     * Uses the App storage helper, not the getDatabase helper that AppTable passes, with caching
     * off.
     */
    BaseTable()
    {
        this(false, App.getInstance().getStorage());
    }

    BaseTable(boolean cacheEnabled, SQLiteOpenHelper dbHelper)
    {
        this.cacheEnabled = cacheEnabled;
        this.dbHelper = dbHelper;
    }

    abstract protected String getTableName();

    /**
     * Maps column name to its SQL type declaration; the map's iteration order decides the column
     * order in buildCreateTableSql.
     */
    abstract protected Map getColumns();

    abstract protected T readEntity(Cursor cursor);

    /**
     * Receives an untyped object; subclasses cast it to their entity type.
     */
    abstract protected ContentValues toContentValues(Object obj);

    /**
     * A non-null result is appended after the columns in CREATE TABLE, for example table-level
     * constraints.
     */
    protected String getExtraSchema()
    {
        return null;
    }

    protected SQLiteOpenHelper getDbHelper()
    {
        return dbHelper;
    }

    /**
     * Reads the column as text and parses it with MoneyMath.parseNonBlank; a missing column passes
     * null to the parser.
     */
    protected static BigDecimal getDecimal(Cursor cursor, String field)
    {
        return MoneyMath.parseNonBlank(getString(cursor, field));
    }

    /**
     * Null and false both become 0; only true becomes 1.
     */
    protected static Integer booleanToInteger(Boolean b)
    {
        return (b == null || !b) ?0:1;
    }

    /**
     * Stores the decimal as text through toString, so 12.50 is kept as "12.50" with its scale;
     * null becomes SQL NULL, not the text "null".
     */
    protected void putDecimal(ContentValues cv, String field, BigDecimal v)
    {
        if(v == null)
            cv.putNull(field);
        else
            cv.put(field, v.toString());
    }

    /**
     * True only when the integer is exactly 1; a missing column gives false, and any other number
     * such as 2 also gives false.
     */
    protected static boolean getBoolean(Cursor cursor, String field)
    {
        Integer i = getInteger(cursor, field);
        return i != null && i == 1;
    }

    /**
     * Returns null only when the column is not in the cursor; otherwise it returns whatever
     * Cursor.getInt yields for that column.
     */
    protected static Integer getInteger(Cursor cursor, String field)
    {
        if (cursor.getColumnIndex(field) == -1)
        {
            return null;
        }

        int column = cursor.getColumnIndex(field);
        return cursor.getInt(column);
    }

    protected static Long getLong(Cursor cursor, String field)
    {
        if (cursor.getColumnIndex(field) == -1)
        {
            return null;
        }

        int column = cursor.getColumnIndex(field);
        return cursor.getLong(column);
    }

    protected static String getString(Cursor cursor, String field)
    {
        if (cursor.getColumnIndex(field) == -1)
        {
            return null;
        }

        int column = cursor.getColumnIndex(field);
        return cursor.getString(column);
    }

    // Загружает все записи таблицы в кэш с ключом по _id
    private void loadCache()
    {
        // Loads at most once per invalidation; a filled cache is reused as is.
        if (cache != null)
        {
            return;
        }

        Cursor cursor = null;
        try
        {
            cursor = queryAll();
            // Filled into a local map and assigned only after the loop finishes, so an exception
            // during reading leaves the cache null and the next call retries.
            Map cache = new TreeMap();
            while (cursor.moveToNext())
            {
                Object value = readEntity(cursor);
                // The key is read as a string, so an integer _id of 5 is stored under "5",
                // matching the String id that findById receives.
                String key = BaseTable.getString(cursor, "_id");
                cache.put(key, value);
            }
            this.cache = cache;
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * The column name is formatted into the SQL text, while the value is passed as a bound
     * argument.
     */
    protected Cursor queryByColumn(String name, String value)
    {
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        return database.query(
                getTableName(),
                null,
                String.format("%s = ?", name),
                new String[]{value},
                null,
                null,
                null
        );
    }

    protected Cursor queryWhere(String where, String... values)
    {
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        return database.query(
                getTableName(),
                null,
                where,
                values,
                null,
                null,
                null
        );
    }

    /**
     * Exactly one row must be deleted. A missing id gives a count of 0 and throws, which skips the
     * notification and the cache invalidation.
     */
    public void deleteById(String id)
    {
        SQLiteDatabase database = getDbHelper().getWritableDatabase();
        final long count = database.delete(
                getTableName(),
                String.format("%s = ?", "_id"),
                new String[]{id}
        );
        if (count != 1)
        {
            throw new RuntimeException("Не удалось удалить запись.");
        }

        App.notifyUriChanged(getContentUri());
        invalidateCache();
    }

    public void deleteAll()
    {
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        database.execSQL(buildDeleteSql());
        App.notifyUriChanged(getContentUri());
        invalidateCache();
    }

    public String buildDeleteSql()
    {
        return "delete from " + getTableName();
    }

    /**
     * A null list does nothing. All rows are written in one transaction, and replaceOrThrow
     * overwrites any row with the same primary key. If one row fails, setTransactionSuccessful is
     * never reached, endTransaction rolls back every row and the exception skips the notification.
     * An empty list still notifies and invalidates.
     */
    public void replaceAll(List obj)
    {
        if(obj == null) return;

        SQLiteDatabase database = getDbHelper().getWritableDatabase();

        try
        {
            database.beginTransaction();

            for(Object o : obj)
            {
                database.replaceOrThrow(getTableName(),
                        null,
                        toContentValues(o));
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }

        App.notifyUriChanged(getContentUri());
        invalidateCache();
    }

    /**
     * Returns the SQLite rowid of the new row; insertOrThrow throws on a constraint violation such
     * as a duplicate _id, before the notification.
     */
    public long insert(Object obj)
    {
        SQLiteDatabase database = getDbHelper().getWritableDatabase();
        long rowId = database.insertOrThrow(getTableName(), null, toContentValues(obj));
        App.notifyUriChanged(getContentUri());
        invalidateCache();
        return rowId;
    }

    /**
     * The row to change is located by the _id inside the ContentValues built from the object, so
     * the writer must include _id. Zero updated rows throws and skips the notification.
     */
    public void update(Object obj)
    {
        ContentValues values = toContentValues(obj);
        SQLiteDatabase database = getDbHelper().getWritableDatabase();
        final long count = database.update(
                getTableName(),
                values,
                String.format("%s = ?", "_id"),
                new String[]{values.getAsString("_id")}
        );
        if (count <= 0)
        {
            throw new RuntimeException("Не удалось обновить запись.");
        }
        App.notifyUriChanged(getContentUri());
        invalidateCache();
    }

    /**
     * Reads from the cursor's current position to its end and leaves the cursor open; the caller
     * owns and closes it.
     */
    @SuppressWarnings("unchecked")
    public List<T> readList(Cursor cursor)
    {
        List items = new ArrayList();
        while (cursor.moveToNext())
        {
            items.add(readEntity(cursor));
        }
        return items;
    }

    /**
     * Because queryAll sorts by _id, this returns the row with the lowest _id, or null for an
     * empty table.
     */
    public T findFirst()
    {
        Cursor cursor = queryAll();
        try
        {
            return cursor.moveToNext() ? readEntity(cursor) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Every column, sorted by _id; the caller must close the returned cursor.
     */
    public Cursor queryAll()
    {
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        return database.query(getTableName(), null, null, null, null, null, "_id");
    }

    public Cursor queryUnordered()
    {
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        return database.query(getTableName(), null, null, null, null, null, null);
    }

    public List<T> findAll()
    {
        Cursor cursor = queryAll();
        try
        {
            return readList(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * With caching on, a miss in the loaded map returns null without a database query.
     */
    public T findById(String id)
    {
        if (cacheEnabled)
        {
            loadCache();
            return cache.get(id);
        }
        Cursor cursor = null;
        try
        {
            cursor = queryByColumn("_id", id);
            return cursor.moveToNext() ? readEntity(cursor) : null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Counts by running the full sorted query and reading the cursor's row count.
     */
    public int count()
    {
        Cursor cursor = null;
        try
        {
            cursor = queryAll();
            return cursor.getCount();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    protected void invalidateCache()
    {
        if(cacheEnabled)
        {
            cache = null;
        }
    }

    /**
     * The default value is inserted verbatim. For example, ("custom", "INTEGER", "0") on
     * nomenclature gives "ALTER TABLE nomenclature ADD COLUMN custom INTEGER DEFAULT 0;", so a
     * text default must carry its own quotes.
     */
    public String buildAddColumnSql(String columnName, String type, String defaultValue)
    {
        if (defaultValue != null)
        {
            return String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT %s;", getTableName(), columnName, type, defaultValue);
        }

        return String.format("ALTER TABLE %s ADD COLUMN %s %s;", getTableName(), columnName, type);
    }

    /**
     * Each column is prefixed with ", " and the first separator is removed afterwards. For
     * example, {_id: TEXT PRIMARY KEY, name: TEXT} builds ", _id TEXT PRIMARY KEY, name TEXT",
     * which becomes "CREATE TABLE t (_id TEXT PRIMARY KEY, name TEXT);".
     */
    public String buildCreateTableSql()
    {
        String fields = "";
        Set<Map.Entry> entries = getColumns().entrySet();
        for (Map.Entry entry : entries)
        {
            fields = String.format("%s, %s %s", fields, entry.getKey(), entry.getValue());
        }

        if (getExtraSchema() != null)
        {
            fields = String.format("%s, %s", fields, getExtraSchema());
        }

        fields = fields.replaceFirst(", ", "");

        String sql = String.format("CREATE TABLE %s (%s);", getTableName(), fields);
        return sql;
    }

    /**
     * The per-table URI that every write passes to App.notifyUriChanged.
     */
    public Uri getContentUri()
    {
        return Uri.parse("content://com.melrinia.cashdesk.mobile.transport.db/" + getTableName());
    }

    /**
     * True when at least one row has this _id; the lookup always goes to the database, even with
     * caching on.
     */
    public boolean exists(String id)
    {
        Cursor cursor = null;
        try
        {
            cursor = queryByColumn("_id", id);
            return cursor.getCount() > 0;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Stops at the first row instead of counting all rows.
     */
    public boolean isEmpty()
    {
        Cursor cursor = null;
        try
        {
            cursor = queryAll();
            return !cursor.moveToNext();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
