/*
 * Renders a list of history entries, one row per entry, showing the user name, the formatted
 * action time and the description. onCreateViewHolder inflates the row, and the holder finds its
 * three text views once. onBindViewHolder casts the holder and passes it to bindHistory, which
 * reads the entry at that position. The list is used as passed, and its size is the item count.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.util.CommonUtils;

import com.melrinia.cashdesk.mobile.models.History;

import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter {
  private List histories;

  public HistoryAdapter(List histories) {
    this.histories = histories;
  }

  public void bindHistory(HistoryViewHolder holder, int position) {
    History history = (History) histories.get(position);
    holder.userView.setText(history.getUserName());
    // The action time is an epoch-millisecond value; longValue unboxes it, so a null time throws a
    // NullPointerException here.
    holder.timeView.setText(CommonUtils.formatDateTime(new Date(history.getActionTime().longValue())));
    holder.descriptionView.setText(history.getDescription());
  }

  @Override
  public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.historyItem, parent, false);
    return new HistoryViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return histories.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHistory((HistoryViewHolder) holder, position);
  }

  /**
   * Caches the description, time and user views found in each inflated row.
   */
  class HistoryViewHolder extends RecyclerView.ViewHolder {
    private TextView descriptionView;
    private TextView timeView;
    private TextView userView;

    private HistoryViewHolder(View view) {
      super(view);
      descriptionView = (TextView) view.findViewById(ViewIds.historyDescription);
      timeView = (TextView) view.findViewById(ViewIds.historyTime);
      userView = (TextView) view.findViewById(ViewIds.historyUser);
    }
  }

}
