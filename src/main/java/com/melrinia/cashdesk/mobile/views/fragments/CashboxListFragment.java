/*
 * Shows the cash desks of the current trade object as a list and reports the id of the tapped one
 * to the host through CashboxSelectionListener. The adapter is attached first, then the item-click
 * subscription is made, and then a cursor loader with automatic requery fills the list. Each
 * delivered cursor decides whether the empty message is shown.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;

import io.reactivex.functions.Consumer;

import app.adapters.NomenclatureAdapter;
import loaders.CashboxCursorLoader;
import loaders.CursorLoaderCallbacks;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.RxUtils;

public class CashboxListFragment extends BaseInputFragment {

    public interface CashboxSelectionListener {
        void onCashDeskSelected(String cashBoxId);
    }

    public static CashboxListFragment newInstance() {
        CashboxListFragment fragment = new CashboxListFragment();
        // The instance is retained across configuration changes, so its fields survive while the
        // view is rebuilt.
        fragment.setRetainInstance(true);
        return fragment;
    }

    private NomenclatureAdapter cursorAdapter;

    @Override
    protected String getSubtitle() {
        // Uses the name of the trade object App currently holds; a null current trade object
        // throws here.
        return App.getInstance().getCurrentTradeObject().getName();
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.cashDeskListTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(StringIds2.listFragment, container, false);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) findViewInRoot(ViewIds.listView);

        cursorAdapter = new NomenclatureAdapter(getActivity());
        listView.setAdapter(cursorAdapter);
        addDisposable(RxUtils.itemClicksThrottled(listView).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                onItemClicked(integer);
            }
            private void onItemClicked(Integer position) {
                Cursor cursor = cursorAdapter.getCursor();
                cursor.moveToPosition(position);
                // The id is read as text from the _id column of the tapped row and passed on
                // unchanged; getColumnIndex returns -1 if that column is missing from the cursor.
                String value = cursor.getString(cursor.getColumnIndex("_id"));
                CashboxSelectionListener actionsListener = (CashboxSelectionListener) callbackHost;
                actionsListener.onCashDeskSelected(value);
            }
        }));

        CashboxCursorLoader loaderCallbacks = new CashboxCursorLoader(cursorAdapter,
                getActivity());
        loaderCallbacks.setAutoRequery(true);
        loaderCallbacks.setCursorListener(new CursorLoaderCallbacks.CursorListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {
                // A null cursor counts as empty here: both null and zero rows show the
                // cashDeskListEmpty text, and one or more rows hide it.
                if (cursor != null && cursor.getCount() > 0) {
                    findViewInRoot(ViewIds.emptyView).setVisibility(View.GONE);
                } else {
                    TextView emptyView = (TextView) findViewInRoot(ViewIds.emptyView);
                    emptyView.setText(ResourceIds.cashDeskListEmpty);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The loader id is scoped to this fragment's LoaderManager, and initLoader reuses an
        // existing loader with id 0.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }
}
