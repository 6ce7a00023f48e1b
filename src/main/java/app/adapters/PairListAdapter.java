/*
 * Displays a fixed list of string pairs in a RecyclerView. Each holder inflates its own row and
 * writes the pair's first value as the title and its second as the subtitle. The list is kept as
 * given, and a null list counts as empty.
 */
package app.adapters;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds2;
import app.resources.ViewIds;

import java.util.List;

/**
 * Адаптер для отображения списка пар строк, где первый элемент пары является заголовком, а
 * второй элемент является описанием элемента списка.
 */
public class PairListAdapter extends RecyclerView.Adapter<PairListAdapter.PairViewHolder>
{
	public static class PairViewHolder extends RecyclerView.ViewHolder
	{
		private TextView titleView;
		private TextView subtitleView;
		/**
		 * Inflates with the parent for layout parameters but without attaching, since RecyclerView
		 * attaches rows itself.
		 */
		public PairViewHolder(ViewGroup parent)
		{
			super(LayoutInflater.from(parent.getContext())
					.inflate(StringIds2.pairListItem, parent, false));

			titleView = itemView.findViewById(ViewIds.pairTitle);
			subtitleView = itemView.findViewById(ViewIds.pairSubtitle);
		}

		void bind(String title, String subtitle) {
			titleView.setText(title);
			subtitleView.setText(subtitle);
		}
	}

	/**
	 * The caller's list is kept by reference, not copied.
	 */
	private List<Pair<String, String>> items;

	public PairListAdapter(List<Pair<String, String>> items)
	{
		this.items = items;
	}

	public void bindItem(PairViewHolder viewHolder, int position)
	{
		Pair<String, String> item = items.get(position);
		viewHolder.bind(item.first, item.second);
	}

	@Override
	public PairViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new PairViewHolder(parent);
	}

	@Override
	public int getItemCount()
	{
		// A null list yields zero items instead of failing.
		return (items == null) ? 0 : items.size();
	}

	@Override
	public void onBindViewHolder(PairViewHolder holder, int position)
	{
		bindItem(holder, position);
	}
}
