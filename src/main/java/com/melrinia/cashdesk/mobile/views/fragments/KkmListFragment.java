/*
 * Lists the stored KKM devices from a cursor loader and passes the user's choices to the host
 * through KkmListListener. setupAdapter creates the adapter and starts loader 0. When rows arrive
 * it hides the empty-state text and the add button, and when there are none it shows both. Tapping
 * a row reads the KkmInfo at that cursor position and gives it to the host. A long press opens a
 * context menu: set-default writes the flag locally, and delete asks for confirmation before
 * calling the host. The add button checks the network and the device type before asking the host
 * to add a device.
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

import app.adapters.KkmInfoAdapter;
import app.database2.KkmInfoTable;
import app.resources.LayoutIds;
import resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.AlertDialogs;
import app.util.CommonUtils;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import loaders.CursorLoaderCallbacks;
import loader.KkmCursorLoader;

import io.reactivex.functions.Consumer;

/**
 * Фрагмент со списком подключенных ККМ
 */
public class KkmListFragment extends BaseInputFragment {
    /**
     * Holds the loader's cursor. Every click and menu handler reads its row from this cursor by
     * position.
     */
    private KkmInfoAdapter kkmAdapter;
    private TextView emptyView;
    private ListView kkmList;
    private FloatingActionButton addButton;

    /**
     * Must be implemented by the host behind callbackHost, because the handlers cast it without
     * checking.
     */
    public interface KkmListListener {
        void addKkm();

        void selectKkm(KkmInfo kkmInfo);

        void deleteKkm(String kkmId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentKkmList, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupAdapter();
        setupListeners();
        // Shown before the loader delivers its cursor. onCursorLoaded hides it again once rows
        // exist.
        addButton.show();
    }

    private void setupListeners() {
        addDisposable(RxUtils.clicksThrottled(addButton)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // Checked in order. Without network, a message is shown and nothing else
                        // happens. With network, the add flow starts only on a POS terminal, and
                        // any other device gets a not-supported message.
                        if (!App.getInstance().isNetworkAvailable()) {
                            SnackbarUtils.showShortSnackbar(getActivity(), getString(ResourceIds.noNetworkMessage));
                        } else if (CommonUtils.isPosTerminal()) {
                            ((KkmListListener) callbackHost).addKkm();
                        } else {
                            SnackbarUtils.showShortSnackbar(
                                    getActivity(),
                                    getString(ResourceIds.addKkmNotSupportedMessage));
                        }
                    }
                }));

        addDisposable(RxUtils.itemClicksThrottled(kkmList)
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer position) {
                        final Cursor cursor = kkmAdapter.getCursor();
                        // The cursor is moved to the tapped row first, because readEntity reads
                        // whichever row is current.
                        cursor.moveToPosition(position);
                        final KkmInfo kkmInfo = new KkmInfoTable().readEntity(cursor);
                        ((KkmListListener) callbackHost).selectKkm(kkmInfo);
                    }
                }));
    }

    private void bindViews(View view) {

        kkmList = (ListView) view.findViewById(ViewIds.kkmList);
        // Long presses on rows now reach onCreateContextMenu with the list as the view.
        registerForContextMenu(kkmList);

        addButton = (FloatingActionButton) view.findViewById(ViewIds.addKkmButton);

        emptyView = (TextView) view.findViewById(ViewIds.emptyText);
        emptyView.setText(getString(ResourceIds.kkmListEmpty));
    }

    public static KkmListFragment newInstance() {
        final KkmListFragment kkmListFragment = new KkmListFragment();
        return kkmListFragment;
    }

    private void setupAdapter() {
        kkmAdapter = new KkmInfoAdapter(getActivity());
        // KkmCursorLoader feeds loaded cursors into kkmAdapter. The listener below only switches
        // the empty text and the add button.
        CursorLoaderCallbacks loaderCallbacks = new KkmCursorLoader(kkmAdapter, getActivity());
        loaderCallbacks.setCursorListener(new CursorLoaderCallbacks.CursorListener() {
            @Override
            public void onCursorLoaded(Cursor data) {
                // A null cursor leaves both views as they are.
                if (data == null) {
                    return;
                }

                // Example: with two rows the empty text and add button are hidden; with zero rows
                // both are shown.
                if (data.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    addButton.hide();
                } else {
                    addButton.show();
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Loader id 0 is the only loader this fragment starts.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
        kkmList.setAdapter(kkmAdapter);
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.kkmListTitle);
    }

    @Override
    protected String getSubtitle() {
        return getString(ResourceIds.kkmListSubtitle);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu info carries the adapter position of the long-pressed row, which is used below
        // to read that row.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (v.getId() == ViewIds.kkmList) {
            getActivity().getMenuInflater().inflate(MenuIds.kkmContextMenu, menu);
            final Cursor cursor = kkmAdapter.getCursor();
            cursor.moveToPosition(info.position);
            final KkmInfo kkmInfo = new KkmInfoTable().readEntity(cursor);
            // The set-default item is removed only for the device that is already the default.
            // Edit and delete are removed for every row.
            if (kkmInfo.isDefault()) {
                menu.removeItem(ViewIds.actionSetDefault);
            }
            menu.removeItem(ViewIds.actionEdit);
            menu.removeItem(ViewIds.actionDelete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row is read again from the menu's position, because item clicks and the menu builder
        // move the same shared cursor.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Cursor cursor = kkmAdapter.getCursor();
        cursor.moveToPosition(info.position);
        final KkmInfoTable kkmInfoTable = new KkmInfoTable();
        final KkmInfo kkmInfo = kkmInfoTable.readEntity(cursor);

        if (item.getItemId() == ViewIds.actionSetDefault) {
            // The default flag is written through KkmInfoTable. A connect task for the default
            // device starts only when the KEEP_KKT_CONNECTION_TYPE preference is on.
            kkmInfoTable.setDefault(kkmInfo.getId());
            if (PreferenceAccessor.getBool(BoolPref.KEEP_KKT_CONNECTION_TYPE)) {
                new DefaultKkmConnectTask().start();
            }
            return true;
        } else if (item.getItemId() == ViewIds.actionDelete) {
            // Deletion goes through a confirmation dialog. The id comes from the row read above
            // and reaches the host only when the dialog's listener runs.
            AlertDialogs.showConfirm(getActivity(), ResourceIds.deleteKkmQuestion,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((KkmListListener) callbackHost).deleteKkm(kkmInfo.getId());
                        }
                    }
            );
            return true;
        } else {
            // Any item not handled here goes to the superclass.
            return super.onContextItemSelected(item);
        }
    }
}
