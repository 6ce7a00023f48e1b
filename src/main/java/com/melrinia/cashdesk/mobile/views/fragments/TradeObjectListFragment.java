/*
 * Lists one organization's trade objects from a cursor loader, shows an empty state when no rows
 * load, and reports a tapped row together with its organization to the host's TradeObjectListener.
 * The organization comes from newInstance, or after recreation from the database by the id kept in
 * the arguments. Tapping the empty image starts an organization sync for the current user and
 * signals a change on the member-link content URI.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.TradeObject;

import io.reactivex.functions.Consumer;

import app.adapters.TradeObjectCursorAdapter;
import app.database2.OrganizationTable;
import app.database2.TradeObjectDao;
import app.database2.TradeObjectMemberLinkDao;
import loaders.CursorLoaderCallbacks;
import loaders.TradeObjectLoaderCallbacks;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.task.SyncOrganizationsTask;
import app.util.RxUtils;

public class TradeObjectListFragment extends BaseInputFragment {
	private Organization organization;
	private TradeObjectCursorAdapter adapter;
	private ImageView emptyImage;

	public static TradeObjectListFragment newInstance(final Organization organization) {
		final TradeObjectListFragment fragment = new TradeObjectListFragment();
		fragment.organization = organization;
		// organization is held in a field, and its id in the arguments, from which onCreate reads
		// it again when the fragment is recreated. A retained instance keeps it across
		// configuration changes.
		final Bundle args = new Bundle();
		// organization must be non-null here, because its id is read at once.
		args.putString("organizationId", organization.getId());
		fragment.setArguments(args);
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reloads only when the field is empty, which is the case for a new instance and not for a
		// retained one.
		if (organization == null && getArguments() != null) {
			organization = new OrganizationTable().findById(getArguments().getString("organizationId"));
		}
	}

	@Override
	protected String getSubtitle() {
		// Reads organization directly, so it must have been set by newInstance or onCreate.
		return organization.getName();
	}

	@Override
	protected String getTitle() {
		return getString(ResourceIds.tradeObjectsTitle);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(StringIds2.tradeObjectListLayout, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emptyImage = (ImageView) findViewInRoot(ViewIds.emptyImage);

		final ListView listView = (ListView) findViewInRoot(ViewIds.tradeObjectList);
		// The adapter is kept in a field because the click handler reads its current cursor.
		listView.setAdapter(adapter = new TradeObjectCursorAdapter(getActivity()));

		addDisposable(RxUtils.itemClicksThrottled(listView).subscribe(new Consumer<Integer>() {
			@Override public void accept(final Integer position) {
				// The click position is used as the cursor row. The row's _id column is then used
				// to load the full TradeObject through the DAO.
				final Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				final TradeObjectDao tradeObjectDao = new TradeObjectDao();
				final TradeObject tradeObject = (TradeObject) tradeObjectDao
						.findById(cursor.getString(cursor.getColumnIndex("_id")));
				((TradeObjectListener) callbackHost).onTradeObjectSelected(organization, tradeObject);
			}
		}));

		// The callbacks load trade objects for this organization's id into the adapter, while the
		// listener below only switches the empty views on or off.
		final CursorLoaderCallbacks loaderCallbacks = new TradeObjectLoaderCallbacks(adapter, getActivity(), organization.getId());
		loaderCallbacks.setListener(new CursorLoaderCallbacks.CursorListener() {
			@Override public void onCursorLoaded(final Cursor cursor) {
				// A null cursor and an empty one are handled alike: the empty text and image are
				// shown.
				if (cursor == null || cursor.getCount() <= 0) {
					final TextView emptyView = ((TextView) findViewInRoot(ViewIds.emptyText));
					emptyView.setText(ResourceIds.tradeObjectsEmpty);
					emptyView.setVisibility(View.VISIBLE);
					emptyImage.setVisibility(View.VISIBLE);
				} else {
					findViewInRoot(ViewIds.emptyText).setVisibility(View.GONE);
					emptyImage.setVisibility(View.GONE);
				}
			}
		});
		// Loader id 0 with no arguments; if a loader with this id already exists, initLoader
		// reuses it instead of creating a new one.
		getLoaderManager().initLoader(0, null, loaderCallbacks);

		emptyImage.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				// runAsync starts the sync, and the URI change is signalled straight after,
				// without waiting for the sync to finish.
				new SyncOrganizationsTask(true, App.getInstance().getCurrentUser().getId()).runAsync();
				App.notifyUriChanged(new TradeObjectMemberLinkDao().getContentUri());
			}
		});
	}

	public interface TradeObjectListener {
		void onTradeObjectSelected(Organization organization, TradeObject tradeObject);
	}
}
