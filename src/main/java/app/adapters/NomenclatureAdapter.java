/*
 * Lists nomenclature entries from a cursor, each row showing only the entry's name, read through
 * the table class. Each bind reuses the holder cached in the view's tag. newView fetches an
 * inflater from the context on every call instead of keeping one.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import app.database2.NomenclatureTable;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.models.Nomenclature;

public class NomenclatureAdapter extends CursorAdapter {

  public NomenclatureAdapter(Context context) {
    // Starts with no cursor and auto-requery off; rows appear only once a cursor is supplied
    // through the CursorAdapter cursor-change calls.
    super(context, null, false);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    NomenclatureViewHolder holder;
    // The tag is empty only on a fresh view's first bind; later binds reuse the stored holder.
    if (view.getTag() == null) {
      holder = new NomenclatureViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (NomenclatureViewHolder) view.getTag();
    }
    Nomenclature nomenclature = new NomenclatureTable().readEntity(cursor);
    holder.nameView.setText(nomenclature.getName());
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(LayoutIds.nomenclatureItem, parent, false);
  }

  private class NomenclatureViewHolder {
    private TextView nameView;

    private NomenclatureViewHolder(View view) {
      nameView = (TextView) view.findViewById(ViewIds.nomenclatureName);
    }
  }
}
