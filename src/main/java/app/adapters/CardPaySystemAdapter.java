/*
 * Binds each cursor row of card payment systems to a list item: the row is read into an entity
 * through the table class, then the item shows a title, a device subtitle and a settlement button.
 * A holder kept in the view's tag spares recycled rows a second round of view lookups. Clicking
 * the button opens a confirmation dialog, and its positive button passes the row's entity and the
 * activity kept from construction to the Reports screen's settlement start. The adapter starts
 * with no cursor, and getCount reports an empty list until one is supplied.
 */
package app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import app.database2.CardPaySystemTable;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.util.CardPaySystemHelper;

import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.views.ReportsActivity;

/**
 * Lists the configured card payment systems. Each row's settings button asks for confirmation and
 * then starts the system's settlement as the Reports screen does.
 */
public class CardPaySystemAdapter extends CursorAdapter {


  /**
   * Created once from the activity and reused by newView for every row.
   */
  private LayoutInflater inflater;
  /**
   * Kept because the settlement start needs a FragmentActivity, while bindView only receives a
   * plain Context.
   */
  private FragmentActivity activity;

  public CardPaySystemAdapter(FragmentActivity activity) {
    // Starts with a null cursor and auto-requery off, so rows appear only after a cursor is
    // supplied through the CursorAdapter cursor-change calls.
    super(activity, null, false);
    this.activity = activity;
    inflater = LayoutInflater.from(activity);
  }

  @Override
  public void bindView(View view, final Context context, Cursor cursor) {
    CardViewHolder holder;
    // The tag is null only on the first bind of a freshly inflated view; later binds of the same
    // view reuse its holder.
    if (view.getTag() == null) {
      holder = new CardViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (CardViewHolder) view.getTag();
    }
    // Read from the row the adapter has already moved the cursor to, and held final so the dialog
    // later acts on this row's system, not on wherever the cursor points by then.
    final CardPaySystem cardPaySystem = new CardPaySystemTable().readEntity(cursor);
    // Rows with no type clear the title and subtitle the recycled view showed before.
    if (cardPaySystem.getType() != null) {
      holder.titleView.setText(cardPaySystem.getType().name);
    } else {
      holder.titleView.setText("");
    }
    if (cardPaySystem.getType() != null) {
      holder.subtitleView.setText(CardPaySystemHelper.getDeviceIdentifier(cardPaySystem));
    } else {
      holder.subtitleView.setText("");
    }
    // PAY_ME systems get no settlement button; both branches set the visibility because a recycled
    // view may carry the previous row's state.
    if (cardPaySystem.getType() == CardPaySystemType.PAY_ME) {
      holder.settingsButton.setVisibility(View.GONE);
    } else {
      holder.settingsButton.setVisibility(View.VISIBLE);
    }
    // A new listener is set on every bind, replacing the one left from the row this view showed
    // before.
    holder.settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(ResourceIds.settlementTitle));
        dialog.setMessage(context.getString(ResourceIds.settlementMessage));
        // A null listener lets the cancel button just close the dialog without starting anything.
        dialog.setNegativeButton(context.getString(ResourceIds.cancelText), null);
        dialog.setPositiveButton(context.getString(ResourceIds.confirmText), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // The same settlement as the Reports screen starts for the card pay system.
            ReportsActivity.startSettlement(activity, cardPaySystem);
          }
        });
        dialog.show();
      }
    });
  }

  @Override
  public int getCount() {
    // Guards the null cursor the adapter is constructed with, so the list reads as empty rather
    // than failing.
    if (getCursor() == null) {
      return 0;
    }
    return super.getCount();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // attachToRoot is false because the list view adds the row to the parent itself.
    return inflater.inflate(LayoutIds.cardPaySystemItem, parent, false);
  }

  /**
   * Holds the three row views found once per inflated layout and stored in the view's tag.
   */
  private class CardViewHolder {
    TextView titleView;
    TextView subtitleView;
    ImageView settingsButton;

    private CardViewHolder(View view) {
      titleView = (TextView) view.findViewById(ViewIds.cardPaySystemName);
      subtitleView = (TextView) view.findViewById(ViewIds.cardPaySystemDevice);
      settingsButton = (ImageView) view.findViewById(ViewIds.settlementButton);
    }
  }
}
