package loader;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import com.melrinia.cashdesk.mobile.application.App;

import app.database2.KkmInfoTable;
import loaders.CursorLoaderCallbacks;

/**
 * Loads the active KKMs of the current trade object's organization and reloads them whenever the
 * KKM table changes, e.g. when a KKM is added or made the default.
 */
public class KkmCursorLoader extends CursorLoaderCallbacks {

    public KkmCursorLoader(CursorAdapter adapter, Context context) {
        super(adapter, context);
    }

    @Override
    protected Cursor loadCursor() {
        KkmInfoTable kkmInfoTable = new KkmInfoTable();
        Cursor cursor = kkmInfoTable.queryActiveByOrganization(App.getInstance().getCurrentTradeObject().getOrganizationId());
        cursor.setNotificationUri(context.getContentResolver(), kkmInfoTable.getContentUri());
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
