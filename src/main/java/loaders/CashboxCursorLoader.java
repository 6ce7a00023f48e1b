package loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import app.database2.NomenclatureTable;

/**
 * Loads nomenclature of the current trade object's organization. By default these are the visible
 * groups, which serve as cash desks. With showAll set it is the priced items to sell instead,
 * those under the filter group, or at the root when no filter is set. With autoRequery set the
 * list reloads whenever the nomenclature table changes.
 */
public class CashboxCursorLoader extends CursorLoaderCallbacks {

    private boolean autoRequery;
    private boolean showAll;
    private String filter;

    public CashboxCursorLoader(CursorAdapter adapter, Context context) {
        super(adapter, context);
    }

    public void setAutoRequery(boolean autoRequery) {
        this.autoRequery = autoRequery;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    protected Cursor loadCursor() {
        NomenclatureTable nomenclatureTable = new NomenclatureTable();
        Cursor cursor = showAll
                ? nomenclatureTable.queryVisibleByParent(filter, true, false)
                : nomenclatureTable.queryVisibleGrouped();
        if (autoRequery) {
            cursor.setNotificationUri(context.getContentResolver(), nomenclatureTable.getContentUri());
        }
        return cursor;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // A change notified on the cursor's URI makes the loader query again.
        if (autoRequery && data != null) {
            data.registerContentObserver(loader.new ForceLoadContentObserver());
        }
    }
}
