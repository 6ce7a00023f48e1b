package loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import app.database2.UserDao;

/**
 * Loads the saved users. The list reloads whenever the user table changes, e.g. after an account
 * is removed.
 */
public class UserCursorLoaderCallbacks extends CursorLoaderCallbacks {

    public UserCursorLoaderCallbacks(CursorAdapter adapter, Context context) {
        super(adapter, context);
    }

    @Override
    protected Cursor loadCursor() {
        UserDao userDao = new UserDao();
        Cursor cursor = userDao.queryAll();
        cursor.setNotificationUri(context.getContentResolver(), userDao.getContentUri());
        return cursor;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // A change notified on the cursor's URI makes the loader query again.
        if (data != null) {
            data.registerContentObserver(loader.new ForceLoadContentObserver());
        }
    }
}
