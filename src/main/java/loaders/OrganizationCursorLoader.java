package loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.melrinia.cashdesk.mobile.application.App;

import app.database2.OrganizationMemberLinkDao;

/**
 * Loads the organizations the current user is linked to, ordered by name. The list reloads
 * whenever the user's organization links change, e.g. after a sync.
 */
public class OrganizationCursorLoader extends CursorLoaderCallbacks {

    public OrganizationCursorLoader(CursorAdapter adapter, Context context) {
        super(adapter, context);
    }

    @Override
    protected Cursor loadCursor() {
        OrganizationMemberLinkDao linkDao = new OrganizationMemberLinkDao();
        Cursor cursor = linkDao.queryOrganizationsByUserId(App.getInstance().getCurrentUser().getId());
        cursor.setNotificationUri(context.getContentResolver(), linkDao.getContentUri());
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
