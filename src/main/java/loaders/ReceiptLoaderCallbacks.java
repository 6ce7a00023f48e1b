package loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;

import app.database2.ReceiptDao;

import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.SyncStatus;

import java.util.List;

/**
 * Loads the receipt history filtered by receipt type, status, sync status and a search text that
 * matches the receipt number or total. The filters are read at each load, so a restart of the
 * loader applies the values set last. The cursor watches the receipt table, so saved changes
 * reload the list.
 */
public class ReceiptLoaderCallbacks extends CursorLoaderCallbacks {

    private List<ReceiptStatus> statusFilter;
    private List<SyncStatus> syncFilter;
    private List<ReceiptType> typeFilter;
    private String searchQuery;

    public ReceiptLoaderCallbacks(CursorAdapter adapter, Context context) {
        super(adapter, context);
    }

    public void setStatusFilter(List<ReceiptStatus> statusFilter) {
        this.statusFilter = statusFilter;
    }

    public void setSyncFilter(List<SyncStatus> syncFilter) {
        this.syncFilter = syncFilter;
    }

    public void setTypeFilter(List<ReceiptType> typeFilter) {
        this.typeFilter = typeFilter;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    protected Cursor loadCursor() {
        ReceiptDao receiptDao = new ReceiptDao();
        Cursor cursor = receiptDao.queryFiltered(typeFilter, searchQuery, statusFilter, syncFilter);
        cursor.setNotificationUri(context.getContentResolver(), receiptDao.getContentUri());
        return cursor;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // A change notified on the receipt table's URI, e.g. by a sync, makes the loader query
        // again.
        if (data != null) {
            data.registerContentObserver(loader.new ForceLoadContentObserver());
        }
    }
}
