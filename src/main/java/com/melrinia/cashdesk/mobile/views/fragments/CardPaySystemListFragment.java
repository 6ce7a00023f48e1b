/*
 * Lists the stored card payment system settings from CardPaySystemTable and routes open, add and
 * delete actions to the host through CardPaySystemActionsListener. onViewCreated first finds the
 * views, then starts a cursor loader that fills the adapter, and then subscribes to clicks; the
 * later steps rely on listView and addButton set by the first. The add button is shown only while
 * the table is empty, checked both by direct table queries and by each loaded cursor, so adding is
 * offered only when no system exists. Deletion goes through a long-press context menu and a
 * confirmation dialog.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.functions.Consumer;

import app.adapters.CardPaySystemAdapter;
import app.database2.CardPaySystemTable;
import loaders.CursorLoaderCallbacks;
import loaders.PaySystemCursorLoader;
import app.resources.LayoutIds2;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.AlertDialogs;
import app.util.RxUtils;
import app.util.SnackbarUtils;

public class CardPaySystemListFragment extends BaseInputFragment {

    public interface CardPaySystemActionsListener {
        void onOpenPaySystem(CardPaySystem paySystem);
        void onAddPaySystem();
        void onDelete(int id);
    }

    private CardPaySystemAdapter cursorAdapter;
    private PaySystemCursorLoader loaderCallbacks;
    private ListView listView;
    private FloatingActionButton addButton;
    private TextView emptyView;

    public static CardPaySystemListFragment newInstance() {
        return new CardPaySystemListFragment();
    }

    /**
     * Queries the table on the calling thread each time. It runs at view setup, on every resume
     * and after a confirmed delete, so the button follows the table even when no new cursor has
     * arrived.
     */
    private void updateAddButton() {
        CardPaySystemTable paySystemsTable = new CardPaySystemTable();
        if (paySystemsTable.isEmpty()) {
            addButton.show();
        } else {
            addButton.hide();
        }
    }

    private void loadList() {
        cursorAdapter = new CardPaySystemAdapter(getActivity());
        loaderCallbacks = new PaySystemCursorLoader(cursorAdapter,
                getActivity());
        // A null cursor leaves the button and the empty view as they are. A cursor with rows hides
        // both the add button and the empty message, and an empty cursor shows both.
        loaderCallbacks.setCursorListener(new CursorLoaderCallbacks.CursorListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {
                if (cursor == null) {
                    return;
                }
                if (cursor.getCount() > 0) {
                    addButton.hide();
                    emptyView.setVisibility(View.GONE);
                } else {
                    addButton.show();
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        // initLoader with id 0 reuses a loader already registered under that id instead of
        // creating a new one.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
        listView.setAdapter(cursorAdapter);
    }

    private void subscribeClicks() {
        addDisposable(RxUtils.clicksThrottled(addButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // Emptiness is checked again at click time instead of relying on the button's
                // visibility; a non-empty table gets the paySystemAddForbidden snackbar instead of
                // onAddPaySystem.
                CardPaySystemTable paySystemsTable = new CardPaySystemTable();
                if (paySystemsTable.isEmpty()) {
                    ((CardPaySystemActionsListener)callbackHost).onAddPaySystem();
                } else {
                    SnackbarUtils.showShortSnackbar(getActivity(), getString(ResourceIds.paySystemAddForbidden));
                }
            }
        }));

        addDisposable(RxUtils.itemClicksThrottled(listView).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                onItemClicked(integer);
            }
            private void onItemClicked(Integer position) {
                Cursor cursor = cursorAdapter.getCursor();
                // The adapter's cursor is moved to the clicked row so readEntity reads that row's
                // columns.
                cursor.moveToPosition(position);
                CardPaySystem paySystem = new CardPaySystemTable().readEntity(cursor);
                ((CardPaySystemActionsListener)callbackHost).onOpenPaySystem(paySystem);
            }
        }));


    }

    private void initViews(View view) {
        ((Toolbar) findViewInRoot(ViewIds.toolbar)).setTitle(getString(ResourceIds.paySystemListTitle));
        listView = (ListView) view.findViewById(ViewIds.listView);
        // Enables the long-press menu that onCreateContextMenu builds and onContextItemSelected
        // handles.
        registerForContextMenu(listView);
        addButton = (FloatingActionButton) view.findViewById(ViewIds.addButton);
        updateAddButton();
        emptyView = (TextView) view.findViewById(ViewIds.emptyView);
        emptyView.setText(getString(ResourceIds.paySystemListEmpty));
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
        initViews(view);
        loadList();
        subscribeClicks();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAddButton();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row is read before the menu item id is checked; paySystem is final so the dialog
        // callback can still use it after this method has returned.
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(menuInfo.position);
        final CardPaySystem paySystem = new CardPaySystemTable().readEntity(cursor);
        if (item.getItemId() == ViewIds.deleteMenuItem) {
            AlertDialogs.showConfirm(getActivity(), ResourceIds.deleteConfirmation,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((CardPaySystemActionsListener)callbackHost).onDelete(paySystem.getId());
                            // Re-queries the table once the host's onDelete returns, so the add
                            // button reflects whatever the host has removed by then.
                            updateAddButton();
                        }
                    });
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only the list view gets the menu, and the cursor is moved to the long-pressed row.
        switch (v.getId()) {
            case ViewIds.listView: //listview
                getActivity().getMenuInflater().inflate(LayoutIds2.listContextMenu, menu);
                Cursor cursor = cursorAdapter.getCursor();
                cursor.moveToPosition(info.position);
        }
    }
}
