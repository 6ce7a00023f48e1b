package loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.melrinia.cashdesk.mobile.application.App;

import app.database2.TradeObjectMemberLinkDao;

/**
 * Loads the current user's trade objects in one organization, ordered by name. The list reloads
 * whenever the user's trade object links change, e.g. after a sync.
 */
public class TradeObjectLoaderCallbacks extends CursorLoaderCallbacks {

    private final String organizationId;

    public TradeObjectLoaderCallbacks(CursorAdapter adapter, Context context, String organizationId) {
        super(adapter, context);
        this.organizationId = organizationId;
    }

    @Override
    protected Cursor loadCursor() {
        TradeObjectMemberLinkDao linkDao = new TradeObjectMemberLinkDao();
        Cursor cursor = linkDao.queryTradeObjectsByUserAndOrganization(App.getInstance().getCurrentUser().getId(), organizationId);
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
