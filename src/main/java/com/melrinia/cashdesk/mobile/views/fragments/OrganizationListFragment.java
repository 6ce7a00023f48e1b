/*
 * Lists organizations through a cursor loader and hands the tapped one, read as an Organization
 * entity, to the host through OrganizationSelectionListener. The adapter is bound and click
 * handling subscribed before the loader starts, and each loaded cursor toggles the empty view.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melrinia.cashdesk.mobile.models.Organization;

import io.reactivex.functions.Consumer;

import app.adapters.OrganizationCursorAdapter;
import app.database2.OrganizationTable;
import loaders.CursorLoaderCallbacks;
import loaders.OrganizationCursorLoader;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.RxUtils;

public class OrganizationListFragment extends BaseInputFragment {

    private OrganizationCursorAdapter cursorAdapter;

    public static OrganizationListFragment newInstance() {
        return new OrganizationListFragment();
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.organizationListTitle);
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
        cursorAdapter = new OrganizationCursorAdapter(getActivity());
        listView.setAdapter(cursorAdapter);
        addDisposable(RxUtils.itemClicksThrottled(listView).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                onItemClicked(integer);
            }

            private void onItemClicked(Integer position) {
                // Moves the adapter's shared cursor to the tapped row so readEntity builds the
                // Organization from that row.
                Cursor cursor = cursorAdapter.getCursor();
                cursor.moveToPosition(position);
                Organization organization = new OrganizationTable().readEntity(cursor);
                // The host must implement OrganizationSelectionListener, or this cast throws on
                // the first tap.
                OrganizationSelectionListener actionsListener =
                        (OrganizationSelectionListener) callbackHost;
                actionsListener.onOrganizationSelected(organization);
            }
        }));

        CursorLoaderCallbacks loaderCallbacks = new OrganizationCursorLoader(cursorAdapter,
                getActivity());
        loaderCallbacks.setCursorListener(new CursorLoaderCallbacks.CursorListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {
                // Unlike the cash desk list, a null cursor leaves the empty view untouched; only a
                // cursor with zero rows shows it.
                if (cursor == null) {
                    return;
                }
                if (cursor.getCount() > 0) {
                    findViewInRoot(ViewIds.emptyView).setVisibility(View.GONE);
                } else {
                    findViewInRoot(ViewIds.emptyView).setVisibility(View.VISIBLE);
                }
            }
        });
        // Loader id 0 belongs to this fragment's own LoaderManager, so other lists that use the
        // same id do not clash with it.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }


    public interface OrganizationSelectionListener {
        void onOrganizationSelected(Organization organization);
    }
}
