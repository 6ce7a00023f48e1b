/*
 * Base for tables backed by the app's main database helper; caching stays off unless the
 * package-private boolean constructor turns it on.
 */
package app.database2;

import android.database.sqlite.SQLiteOpenHelper;

import com.melrinia.cashdesk.mobile.application.App;

abstract public class AppTable<T> extends BaseTable<T>
{
    AppTable()
    {
        this(false);
    }

    AppTable(boolean cacheEnabled)
    {
        super(cacheEnabled, App.getInstance().getDatabase());
    }

    public AppTable(SQLiteOpenHelper dbHelper)
    {
        super(false, dbHelper);
    }
}
