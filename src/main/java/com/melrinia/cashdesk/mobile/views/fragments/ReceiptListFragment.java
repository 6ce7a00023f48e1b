/*
 * Shows receipts in a list that a loader fills, filtered by receipt status, sync status, receipt
 * type and a search query. onCreate sets up the three filter lists (defaults or restored codes)
 * and the restored query. onViewCreated builds the adapter, then the loader callbacks that receive
 * those filters, then item clicks. The filter setters and search events push new values into the
 * callbacks and restart loader 0. Before the view exists, they only store the value for initLoader
 * to use. Item clicks and the sync and filter menu actions are passed to the host through
 * ReceiptListListener.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.database2.ReceiptDao;
import app.resources.LayoutIds2;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.SyncStatus;

import loaders.CursorLoaderCallbacks;
import loaders.ReceiptLoaderCallbacks;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.CommonUtils;
import app.util.RxUtils;
import app.adapters.ReceiptCursorAdapter;

public class ReceiptListFragment extends BaseInputFragment {
    private ListView receiptList;
    private TextView emptyView;
    private ReceiptCursorAdapter adapter;
    private ReceiptLoaderCallbacks loaderCallbacks;
    /**
     * The getters return these same list objects. The setters replace them and, once the loader
     * exists, also hand them to the callbacks.
     */
    private List<ReceiptStatus> statusFilter;
    private List<ReceiptType> typeFilter;
    private List<SyncStatus> syncFilter;
    /**
     * Set only from restored state. Typing updates the callbacks' query, not this field.
     */
    private String searchQuery;

    public static ReceiptListFragment newInstance() {
        return new ReceiptListFragment();
    }

    private void bindViews(View view) {
        receiptList = (ListView) view.findViewById(ViewIds.receiptList);
        emptyView = (TextView) view.findViewById(ViewIds.emptyText);
    }

    private void setupAdapter() {
        adapter = new ReceiptCursorAdapter(getActivity());
        receiptList.setAdapter(adapter);
    }

    private void subscribeItemClicks() {
        // The clicked position is mapped to a row by moving the adapter's cursor there. ReceiptDao
        // rebuilds the receipt from that row, and only its id goes to the host.
        addDisposable(RxUtils.itemClicksThrottled(receiptList).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer position) {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                Receipt receipt = new ReceiptDao().readEntity(cursor);

                ((ReceiptListListener) callbackHost).onReceiptSelected(receipt.getId());
            }
        }));

        // Hands the query restored in onCreate to the callbacks, which exist only after
        // initLoader has run.
        loaderCallbacks.setSearchQuery(searchQuery);
    }

    private void initLoader() {
        // The filters are set on the callbacks before initLoader, so even the first load uses
        // them.
        loaderCallbacks = new ReceiptLoaderCallbacks(adapter, getActivity());
        loaderCallbacks.setSyncFilter(syncFilter);
        loaderCallbacks.setStatusFilter(statusFilter);
        loaderCallbacks.setTypeFilter(typeFilter);
        // All loads share loader id 0. initLoader reuses an existing loader with that id, for
        // example after recreation, and restartLoader replaces it.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
        loaderCallbacks.setCursorListener(new CursorLoaderCallbacks.CursorListener() {
            @Override
            public void onCursorLoaded(Cursor data) {
            }
        });
    }

    private void reloadReceipts() {
        // Does nothing until initLoader has created the callbacks.
        if (loaderCallbacks != null) {
            getLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    @Override
    protected boolean usesDrawer() {
        return true;
    }

    @Override
    protected int getMenuResId() {
        return LayoutIds2.receiptListMenu;
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.receiptListTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statusFilter = new ArrayList<>();
        syncFilter = new ArrayList<>();
        typeFilter = new ArrayList<>();

        // By default the filter keeps five statuses and every sync status and receipt type.
        // Statuses not listed here stay out of the list until the filter changes.
        if (savedInstanceState == null) {
            statusFilter.add(ReceiptStatus.CLOSED);
            statusFilter.add(ReceiptStatus.CLOUD);
            statusFilter.add(ReceiptStatus.QUEUE);
            statusFilter.add(ReceiptStatus.ON_REGISTRATION);
            statusFilter.add(ReceiptStatus.REJECTED);
            syncFilter.addAll(Arrays.asList(SyncStatus.values()));
            typeFilter.addAll(Arrays.asList(ReceiptType.values()));
        } else {
            // Saved lists hold the integer codes written by saveFilters, and fromCode turns each
            // one back into its enum in the same order.
            List<Integer> statusCodes = savedInstanceState.getIntegerArrayList("RECEIPT_STATUSES_CODE");
            List<Integer> syncCodes = savedInstanceState.getIntegerArrayList("SYNC_STATUSES_CODE");
            List<Integer> typeCodes = savedInstanceState.getIntegerArrayList("RECEIPT_TYPES");

            for (Integer code : statusCodes) {
                statusFilter.add(ReceiptStatus.fromCode(code));
            }
            for (Integer syncCode : syncCodes) {
                syncFilter.add(SyncStatus.fromCode(syncCode));
            }
            for (Integer typeCode : typeCodes) {
                typeFilter.add(ReceiptType.fromCode(typeCode));
            }

            searchQuery = savedInstanceState.getString("SEARCH_QUERY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds2.fragmentReceiptList, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sync and filter are handled entirely by the host. Any other item falls through to the
        // superclass.
        if (id == ViewIds.actionSync) {
            ((ReceiptListListener) callbackHost).onSyncRequested();
            return true;
        } else if (id == ViewIds.actionFilter) {
            ((ReceiptListListener) callbackHost).onFilterRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saveFilters(outState);
        // The query is read from the callbacks when they exist, so it includes whatever was
        // typed since restore. loaderCallbacks is set only once the view exists.
        outState.putString("SEARCH_QUERY", loaderCallbacks != null ? loaderCallbacks.getSearchQuery() : searchQuery);
    }

    private void saveFilters(Bundle outState) {
        List<Integer> statusCodes = new ArrayList<>();
        for (ReceiptStatus status : statusFilter) {
            statusCodes.add(status.code);
        }
        List<Integer> syncCodes = new ArrayList<>();
        for (SyncStatus status : syncFilter) {
            syncCodes.add(status.code);
        }
        List<Integer> typeCodes = new ArrayList<>();
        for (ReceiptType type : typeFilter) {
            typeCodes.add(type.code);
        }
        // Copying into new ArrayLists gives the ArrayList type that putIntegerArrayList requires.
        outState.putIntegerArrayList("RECEIPT_STATUSES_CODE", new ArrayList<>(statusCodes));
        outState.putIntegerArrayList("SYNC_STATUSES_CODE", new ArrayList<>(syncCodes));
        outState.putIntegerArrayList("RECEIPT_TYPES", new ArrayList<>(typeCodes));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        // Order matters: the adapter must exist before initLoader passes it to the callbacks, and
        // subscribeItemClicks uses those callbacks.
        setupAdapter();
        initLoader();
        subscribeItemClicks();
    }

    @Override
    protected void onMenuInflated(Menu menu) {
        super.onMenuInflated(menu);

        // The sync item is captured so the search listeners below can hide and show it.
        SearchView searchView = (SearchView) menu.findItem(ViewIds.actionSearch).getActionView();
        final MenuItem syncItem = menu.findItem(ViewIds.actionSync);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                loaderCallbacks.setSearchQuery(query);
                reloadReceipts();
                // Returning false leaves the SearchView to run its own default submit handling
                // after the query is applied.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke updates the query and restarts loader 0, so the list is
                // re-queried per character.
                if (loaderCallbacks != null) {
                    loaderCallbacks.setSearchQuery(newText);
                }
                reloadReceipts();
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The sync item is hidden when search gains focus and shown again only by the
                // close listener.
                if (hasFocus) {
                    syncItem.setVisible(false);
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                syncItem.setVisible(true);
                // A null query clears the search and reloads with just the filters.
                loaderCallbacks.setSearchQuery(null);
                reloadReceipts();
                return false;
            }
        });

        // Puts the restored query back in the search box. Passing false there does not submit it.
        if (CommonUtils.isNotEmpty(searchQuery)) {
            searchView.setQuery(searchQuery, false);
        }
    }

    public List<ReceiptStatus> getStatusFilter() {
        return statusFilter;
    }

    public List<ReceiptType> getTypeFilter() {
        return typeFilter;
    }

    public List<SyncStatus> getSyncFilter() {
        return syncFilter;
    }

    /**
     * Replaces the list and reloads only once the loader exists. Before that, initLoader picks up
     * the new value.
     */
    public void setStatusFilter(List<ReceiptStatus> statusFilter) {
        this.statusFilter = statusFilter;
        if (loaderCallbacks != null) {
            loaderCallbacks.setStatusFilter(statusFilter);
            getLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    /**
     * Same pattern as setStatusFilter. Each call restarts loader 0 once, so setting two filters
     * back to back runs two queries.
     */
    public void setTypeFilter(List<ReceiptType> typeFilter) {
        this.typeFilter = typeFilter;
        if (loaderCallbacks != null) {
            loaderCallbacks.setTypeFilter(typeFilter);
            getLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    public void setSyncFilter(List<SyncStatus> syncFilter) {
        this.syncFilter = syncFilter;
        if (loaderCallbacks != null) {
            loaderCallbacks.setSyncFilter(syncFilter);
            getLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    public interface ReceiptListListener {
        /**
         * Receives the id of the receipt read from the clicked cursor row.
         */
        public void onReceiptSelected(String id);

        public void onSyncRequested();

        public void onFilterRequested();
    }
}
