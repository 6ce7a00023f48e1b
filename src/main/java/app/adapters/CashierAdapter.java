/*
 * Shows a list of cashier records in a RecyclerView, one name per row, and remembers the last
 * long-pressed row so a caller can read it through getSelectedPosition and getCashier. The list is
 * used as passed, and getItemCount reads its size on every call. Each row also registers its
 * holder to build a context menu, so the same long press that records the position can go on to
 * open a menu for that row.
 */
package app.adapters;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.util.CommonUtils;

import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;

import java.util.List;

public class CashierAdapter extends RecyclerView.Adapter {
  private List cashiers;
  /**
   * Stays 0 until the first long press and is not reset when the list changes.
   */
  private int selectedPosition;

  public CashierInfo getCashier(int position) {
    return (CashierInfo) cashiers.get(position);
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  public CashierAdapter(List cashiers) {
    this.cashiers = cashiers;
  }

  public void bindCashier(CashierViewHolder holder, int position) {
    // An empty name, as CommonUtils.isEmpty2 judges it, is replaced by the row's one-based number,
    // e.g. adapter position 2 shows "#3" followed by a fixed suffix.
    if (CommonUtils.isEmpty2(((CashierInfo) cashiers.get(holder.getAdapterPosition())).getName())) {
      int number = holder.getAdapterPosition() + 1;
      holder.nameView.setText("#" + number + " (пусто)");
    } else {
      holder.nameView.setText(((CashierInfo) cashiers.get(position)).getName());
    }
  }

  public class CashierViewHolder extends RecyclerView.ViewHolder
          implements View.OnCreateContextMenuListener {
    private TextView nameView;

    public CashierViewHolder(View view) {
      super(view);
      nameView = (TextView) view.findViewById(ViewIds.cashierName);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }
  }

  @Override
  public CashierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.cashierItem, parent, false);
    // Held final so the listener reads the holder's adapter position at press time, which follows
    // the row even after items shift.
    final CashierViewHolder holder = new CashierViewHolder(view);
    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        setSelectedPosition(holder.getAdapterPosition());
        // Returning false leaves the long press unconsumed, so the context menu registered on the
        // view still opens after the position is recorded.
        return false;
      }
    });
    return holder;
  }

  public void setSelectedPosition(int selectedPosition) {
    this.selectedPosition = selectedPosition;
  }

  @Override
  public int getItemCount() {
    return cashiers.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindCashier((CashierViewHolder) holder, position);
  }
}
