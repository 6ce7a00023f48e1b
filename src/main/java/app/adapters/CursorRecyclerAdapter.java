package app.adapters;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter backed by a Cursor. Rows are addressed by position and identified by the
 * "_id" column. It never closes a cursor itself.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
  private boolean dataValid;
  private Cursor cursor;
  private int idColumn;
  private DataSetObserver changeObserver;
  private OnItemClickListener clickListener;
  private OnItemLongClickListener longClickListener;


  public void setOnItemClickListener(OnItemClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
    this.longClickListener = longClickListener;
  }

  /**
   * @param c               The cursor from which to get the data.
   */
  public CursorRecyclerAdapter(Cursor c) {
    this.cursor = c;
    this.dataValid = c != null;
    // getColumnIndex gives -1 when there is no "_id" column, whereas swapCursor throws in that
    // case.
    this.idColumn = this.dataValid ? c.getColumnIndex("_id") : -1;

    // One observer is kept for the adapter's lifetime so swapCursor can move it from the old
    // cursor to the new one.
    changeObserver = new ChangeObserver();
    if (cursor != null) {
      cursor.registerDataSetObserver(changeObserver);
    }
  }


  /**
   * Returns the number of items in the cursor.
   *
   * @return The number of items in the cursor.
   */
  @Override
  public int getItemCount() {
    if (dataValid && cursor != null) {
      return cursor.getCount();
    } else {
      return 0;
    }
  }

  /**
   * Returns the row id associated with the specified position in the list.
   *
   * @param position The position of the item whose row id we want.
   * @return The id of the item at the specified position.
   */
  @Override
  public long getItemId(int position) {
    if (dataValid && cursor != null) {
      // moveToPosition returns false for a position outside the cursor, and 0 is then returned as
      // the id.
      boolean isMoved = cursor.moveToPosition(position);
      if (isMoved) {
        return cursor.getLong(idColumn);
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  /**
   * Swap in a new Cursor, returning the old Cursor. The returned old Cursor
   * is <em>not</em> closed.
   *
   * @param newCursor The new cursor to be used
   * @return Returns the previously set Cursor, or null if there was not one.
   * If the given new Cursor is the same instance is the previously set
   * Cursor, null is also returned.
   */
  public Cursor swapCursor(Cursor newCursor) {
    // Swapping in the same cursor does nothing and returns null, so the caller will not close the
    // cursor that is still in use.
    if (newCursor == cursor) {
      return null;
    }
    Cursor oldCursor = cursor;
    if (oldCursor != null && changeObserver != null) {
      oldCursor.unregisterDataSetObserver(changeObserver);
    }
    cursor = newCursor;
    if (newCursor != null) {
      if (changeObserver != null) {
        newCursor.registerDataSetObserver(changeObserver);
      }
      // A cursor without an "_id" column is rejected here with IllegalArgumentException.
      idColumn = newCursor.getColumnIndexOrThrow("_id");
      dataValid = true;
      // notify the observers about the new cursor
      notifyDataSetChanged();
    } else {
      idColumn = -1;
      dataValid = false;
      // notify the observers about the lack of a data set
      notifyDataSetChanged();
    }
    return oldCursor;
  }

  /**
   * Binds the row the cursor is currently moved to into the given view holder.
   */
  public abstract void bindView(final RecyclerView.ViewHolder viewHolder, Cursor cursor);

  @Override
  public void onBindViewHolder(final VH viewHolder, final int position) {
    if (!dataValid) {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    if (!cursor.moveToPosition(position)) {
      throw new IllegalStateException("couldn't move cursor to position " + position);
    }
    bindView(viewHolder, cursor);
    // The listeners receive the shared cursor, not a snapshot of this row. Receivers should move
    // it to the given position before reading.
    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (clickListener != null) {
          clickListener.onItemClick(cursor, position);
        }
      }
    });
    viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        if (longClickListener != null) {
          longClickListener.onItemLongClick(cursor, position);
          // The long press is consumed only when a listener is set.
          return true;
        } else {
          return false;
        }
      }
    });
  }

  @Override
  public void setHasStableIds(boolean hasStableIds) {
    // Stable ids are always enabled, whatever the argument, and getItemId supplies them from
    // "_id".
    super.setHasStableIds(true);
  }

  /**
   * Keeps dataValid in step with the cursor: a change marks it valid, an invalidation marks it
   * invalid, and either one refreshes the whole list.
   */
  private class ChangeObserver extends DataSetObserver {
    @Override
    public void onChanged() {
      super.onChanged();
      dataValid = true;
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      dataValid = false;
      notifyDataSetChanged();
    }
  }

  public interface OnItemClickListener {
    void onItemClick(Cursor cursor, int position);
  }

  public interface OnItemLongClickListener {
    void onItemLongClick(Cursor cursor, int position);
  }
}
