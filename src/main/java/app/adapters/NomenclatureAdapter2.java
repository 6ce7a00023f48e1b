/*
 * Shows nomenclature rows from a cursor in a RecyclerView and tracks how many units of each item
 * the user has picked. swapCursor wraps each new cursor in a MergeCursor behind an empty
 * one-column cursor. bindNomenclature reads the current row into a Nomenclature and highlights
 * rows whose id is in the selection map. addToSelection and clearSelection change that map and
 * redraw every row. The map is shared state: binding reads it, and getSelectedQuantities hands it
 * out directly.
 */
package app.adapters;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database2.NomenclatureTable;
import app.resources.DrawableIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.CommonUtils;
import app.util.MoneyFormat;

import com.melrinia.cashdesk.mobile.models.Nomenclature;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NomenclatureAdapter2 extends CursorRecyclerAdapter<NomenclatureAdapter2.NomenclatureViewHolder>
{
	/**
	 * Keys are nomenclature ids and values are the accumulated quantities; the map is declared
	 * raw, so every read casts the value back to BigDecimal.
	 */
	private Map selectedQuantities = new HashMap<String, BigDecimal>();

	/**
	 * The last cursor passed in, not the merged wrapper, so a repeated swap with the same cursor
	 * can be detected.
	 */
	private Cursor currentCursor;

	public NomenclatureAdapter2()
	{
		super(null);
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cursor)
	{
		bindNomenclature((NomenclatureViewHolder) holder, cursor);
	}

	@Override
	public Cursor swapCursor(Cursor cursor)
	{
		// Passing the cursor already in use returns null and leaves the current merged cursor
		// alone, so repeated swaps do not stack wrappers.
		if (cursor == currentCursor)
		{
			return null;
		}
		currentCursor = cursor;
		// The MatrixCursor has no rows, so the merged cursor has the same rows and count as the
		// given cursor.
		Cursor[] zeroCursor = {
				new MatrixCursor(new String[]{"_id"}),
				cursor
		};
		return super.swapCursor(new MergeCursor(zeroCursor));
	}

	public void clearSelection()
	{
		this.selectedQuantities.clear();
		// Every row is redrawn so that highlighted backgrounds and quantity labels are reset.
		notifyDataSetChanged();
	}

	public Map getSelectedQuantities()
	{
		// Returns the live map, so changes made by the caller affect what the adapter shows.
		return selectedQuantities;
	}

	class NomenclatureViewHolder extends RecyclerView.ViewHolder
	{
		RelativeLayout rootView;
		TextView nameView;
		TextView priceView;
		TextView quantityView;

		private NomenclatureViewHolder(View root)
		{
			super(root);
			this.rootView = root.findViewById(ViewIds.nomenclatureRoot);
			this.nameView = root.findViewById(ViewIds.nomenclatureName);
			this.priceView = root.findViewById(ViewIds.nomenclaturePrice);

			this.quantityView = root.findViewById(ViewIds.nomenclatureQuantity);
		}
	}

	public void bindNomenclature(NomenclatureViewHolder viewHolder, Cursor cursor)
	{
		if (selectedQuantities.isEmpty())
		{
			viewHolder.rootView.setBackgroundResource(DrawableIds.itemBackground);
		}
		// Reads the row at the cursor's current position.
		Nomenclature nomenclature = new NomenclatureTable().readEntity(cursor);

		// A missing price or empty name becomes empty text, so a recycled holder never keeps the
		// previous row's values.
		String price = "";
		if (nomenclature.getSellingPrice() != null)
		{
			price = MoneyFormat.formatRubles(nomenclature.getSellingPrice());
		}

		String name = "";
		if (CommonUtils.isNotEmpty(nomenclature.getName()))
		{
			name = nomenclature.getName();
		}

		// For a selected item the label is "x " plus the quantity with three decimals, for example
		// after two addToSelection calls it shows the formatted 2.
		if (selectedQuantities.containsKey(nomenclature.getId()))
		{
			String quantity = String.format(Locale.getDefault(),
					"x %s", MoneyFormat.formatAmountThreeDecimals((BigDecimal) selectedQuantities.get(nomenclature.getId())));
			viewHolder.rootView.setBackgroundResource(DrawableIds.itemBackgroundSelected);
			viewHolder.quantityView.setText(quantity);
		}
		else
		{
			// The reset is needed because holders are reused for other rows.
			viewHolder.rootView.setBackgroundResource(DrawableIds.itemBackground);
			viewHolder.quantityView.setText("");
		}
		viewHolder.priceView.setText(price);
		viewHolder.nameView.setText(name);
	}

	@Override
	public NomenclatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(StringIds2.nomenclatureListItem, parent, false);
		return new NomenclatureViewHolder(view);
	}

	public void addToSelection(Nomenclature nomenclature)
	{
		String id = nomenclature.getId();
		// Each call adds one unit: the first call stores 1, the next stores 1 + 1 = 2, and so on.
		BigDecimal defaultQuantity = BigDecimal.ONE;

		if (selectedQuantities.containsKey(id))
		{
			BigDecimal old = (BigDecimal) selectedQuantities.get(id);
			defaultQuantity = defaultQuantity.add(old);
		}
		// put replaces any earlier entry for the same id, so each id has one total.
		selectedQuantities.put(id, defaultQuantity);
		notifyDataSetChanged();
	}
}
