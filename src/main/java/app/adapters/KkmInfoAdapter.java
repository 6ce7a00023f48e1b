/*
 * Binds cursor rows of cash register device info to list items that show the model, the device
 * number and a default mark. The adapter starts without a cursor and reports an empty list until
 * one is supplied. Each bind reuses the holder cached in the view's tag, reads the row into an
 * entity through the table class and fills the views from it.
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

import app.database2.KkmInfoTable;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.models.KkmInfo;

public class KkmInfoAdapter extends CursorAdapter {
  private LayoutInflater inflater;

  public KkmInfoAdapter(Context context) {
    super(context, null, false);
    inflater = LayoutInflater.from(context);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    KkmInfoViewHolder holder;
    if (view.getTag() == null) {
      holder = new KkmInfoViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (KkmInfoViewHolder) view.getTag();
    }
    KkmInfo kkmInfo = new KkmInfoTable().readEntity(cursor);
    // Null fields clear the recycled view's earlier text.
    if (kkmInfo.getModel() != null) {
      holder.modelView.setText(kkmInfo.getModel());
    } else {
      holder.modelView.setText("");
    }
    if (kkmInfo.getKkmNumber() != null) {
      // Prefixes the number with the "№" sign, e.g. "123" becomes "№123".
      holder.numberView.setText(String.format("№%s", kkmInfo.getKkmNumber()));
    } else {
      holder.numberView.setText("");
    }

    // the default mark is only shown when there is more than one device
    if (kkmInfo.isDefault() && getCount() > 1) {
      holder.defaultIcon.setImageResource(DrawableIds.defaultMark);
    } else {
      holder.defaultIcon.setImageDrawable(null);
    }
  }

  @Override
  public int getCount() {
    // Guards the null cursor the adapter is constructed with, and bindView's count check reads 0
    // through it.
    if (getCursor() == null) {
      return 0;
    }
    return super.getCount();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // attachToRoot is false because the list view adds the row to the parent itself.
    return inflater.inflate(LayoutIds.kkmInfoItem, parent, false);
  }

  private class KkmInfoViewHolder {
    TextView modelView;
    TextView numberView;
    ImageView defaultIcon;

    private KkmInfoViewHolder(View view) {
      modelView = (TextView) view.findViewById(ViewIds.kkmModel);
      numberView = (TextView) view.findViewById(ViewIds.kkmNumber);
      defaultIcon = (ImageView) view.findViewById(ViewIds.kkmDefaultIcon);
    }
  }
}
