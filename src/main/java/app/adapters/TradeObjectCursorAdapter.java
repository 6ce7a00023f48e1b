/*
 * Lists trade objects from a cursor with a name, an icon and a detail line telling whether the
 * object has an end time. newView inflates the row and bindView fills it. bindView caches a view
 * holder in the row's tag and picks one of two icon and text pairs.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.database2.TradeObjectDao;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.CommonUtils;

import com.melrinia.cashdesk.mobile.models.TradeObject;

public class TradeObjectCursorAdapter extends CursorAdapter
{
	public TradeObjectCursorAdapter(Context context)
	{
		// Starts with no cursor and no automatic requery.
		super(context, null, false);
	}

	private class TradeObjectViewHolder
	{
		private ImageView iconView;
		private TextView detailView;
		private TextView nameView;

		private TradeObjectViewHolder(View root)
		{
			this.iconView = root.findViewById(ViewIds.tradeObjectIcon);
			this.detailView = root.findViewById(ViewIds.tradeObjectDetail);
			this.nameView = root.findViewById(ViewIds.name);
		}
	}

	@Override
	public void bindView(View root, Context context, Cursor cursor)
	{
		TradeObjectViewHolder viewHolder = null;
		// The first bind of a row creates the holder and stores it in the tag; later binds reuse
		// it.
		if (root.getTag() == null)
		{
			viewHolder = new TradeObjectViewHolder(root);
			root.setTag(viewHolder);
		}
		else
		{
			viewHolder = (TradeObjectViewHolder) root.getTag();
		}
		TradeObjectDao tradeObjectDao = new TradeObjectDao();
		TradeObject tradeObject = tradeObjectDao.readEntity(cursor);
		viewHolder.nameView.setText(tradeObject.getName());
		// An end time that is null or 0 counts as no end time.
		if (tradeObject.getEndTime() != null && tradeObject.getEndTime() != 0)
		{
			// The detail is the prefix string resource followed by the remaining time as formatted
			// by CommonUtils.
			String detail = context.getString(ResourceIds.endTimePrefix) + CommonUtils.formatRemainingTime(tradeObject.getEndTime());
			viewHolder.detailView.setText(detail);
			viewHolder.iconView.setImageResource(DrawableIds.tradeObjectWithEndTime);
		}
		else
		{
			viewHolder.iconView.setImageResource(DrawableIds.tradeObjectWithoutEndTime);
			// Here the text is set from a string resource id rather than a built string.
			viewHolder.detailView.setText(ResourceIds.noEndTime);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		return LayoutInflater.from(context)
				.inflate(StringIds2.tradeObjectListItem, parent, false);
	}
}
