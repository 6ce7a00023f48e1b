/*
 * Lists organizations from a cursor, showing name and address and bolding the organization that
 * owns the app's current trade object. The adapter starts without a cursor; newView inflates the
 * row layout and bindView fills it. bindView looks up the row's views once and keeps them in a
 * holder stored in the row's tag for later binds.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.database2.OrganizationTable;
import app.resources.StringIds2;
import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Organization;

public class OrganizationCursorAdapter extends CursorAdapter
{
	public OrganizationCursorAdapter(Context context)
	{
		// No cursor at first and no automatic requery, so a cursor has to be supplied later.
		super(context, null, false);
	}

	private class OrganizationViewHolder
	{
		private TextView nameView;
		private TextView addressView;

		private OrganizationViewHolder(View root)
		{
			this.nameView = root.findViewById(ViewIds.name);
			this.addressView = root.findViewById(ViewIds.address);
		}
	}

	@Override
	public void bindView(View root, Context context, Cursor cursor)
	{
		OrganizationViewHolder viewHolder = null;
		// The first bind of a new row creates the holder and stores it in the tag; later binds of
		// the recycled row reuse it.
		if (root.getTag() == null)
		{
			viewHolder = new OrganizationViewHolder(root);
			root.setTag(viewHolder);
		}
		else
		{
			viewHolder = (OrganizationViewHolder) root.getTag();
		}
		OrganizationTable orgTable = new OrganizationTable();
		Organization organization = orgTable.readEntity(cursor);
		viewHolder.nameView.setText(organization.getName());
		viewHolder.addressView.setText(organization.getAddress());
		// The name is bold only when there is a current trade object and its organization id
		// equals this row's id.
		if (App.getInstance().getCurrentTradeObject() != null &&
				App.getInstance().getCurrentTradeObject().getOrganizationId().equals(organization.getId()))
		{
			viewHolder.nameView.setTypeface(viewHolder.nameView.getTypeface(), Typeface.BOLD);
		}
		else
		{
			// Resetting to the default normal face is needed because a reused row may still be
			// bold from an earlier bind.
			viewHolder.nameView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return LayoutInflater.from(context)
				.inflate(StringIds2.organizationListItem, parent, false);
	}
}
