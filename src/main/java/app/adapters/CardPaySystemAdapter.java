package app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.melrinia.cashdesk.mobile.models.SberbankConnectionType;
import com.melrinia.cashdesk.mobile.models.SberbankSettings;
import com.melrinia.cashdesk.mobile.models.ElnoDexDriver;
import com.melrinia.cashdesk.mobile.models.ElnoDexSettings;
import com.melrinia.cashdesk.mobile.views.cp.AzurPOSActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneAlphaActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneBluePadActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneGpbActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneRncbActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneVtbActivity;
import com.melrinia.cashdesk.mobile.views.cp.IBoxActivity;
import com.melrinia.cashdesk.mobile.views.cp.MercuriusActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankRetailUposActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankTransportUposActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankUposActivity;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneConnectionType;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneSettings;
import com.melrinia.cashdesk.mobile.views.cp.sky_tech.MultiposActivity;
import com.melrinia.cashdesk.mobile.views.cp.sky_tech.SmartSkyActivity;

/**
 * Lists the configured card payment systems. Each row's settings button asks for confirmation and
 * then opens the device-specific activity in settlement mode.
 */
public class CardPaySystemAdapter extends CursorAdapter {


  private LayoutInflater inflater;
  private FragmentActivity activity;

  public CardPaySystemAdapter(FragmentActivity activity) {
    // Starts with no cursor and no auto-requery; rows appear once a cursor is supplied later.
    super(activity, null, false);
    this.activity = activity;
    inflater = LayoutInflater.from(activity);
  }

  @Override
  public void bindView(View view, final Context context, Cursor cursor) {
    CardViewHolder holder;
    // The holder is cached in the view tag, so findViewById runs once per inflated row.
    if (view.getTag() == null) {
      holder = new CardViewHolder(view);
      view.setTag(holder);
    } else {
      holder = (CardViewHolder) view.getTag();
    }
    // Maps the cursor's current row; a new table helper is created for every bind.
    final CardPaySystem cardPaySystem = new CardPaySystemTable().readEntity(cursor);
    // Rows with no type keep the title and subtitle the recycled view showed before.
    if (cardPaySystem.getType() != null) {
      holder.titleView.setText(cardPaySystem.getType().name);
    }
    if (cardPaySystem.getType() != null) {
      holder.subtitleView.setText(CardPaySystemHelper.getDeviceIdentifier(cardPaySystem));
    }
    // PAY_ME rows offer no settlement button.
    if (cardPaySystem.getType() == CardPaySystemType.PAY_ME) {
      holder.settingsButton.setVisibility(View.GONE);
    }
    holder.settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(ResourceIds.settlementTitle));
        dialog.setMessage(context.getString(ResourceIds.settlementMessage));
        dialog.setNegativeButton(context.getString(ResourceIds.cancelText), null);
        // Only the positive button starts a settlement; cancel just dismisses the dialog.
        dialog.setPositiveButton(context.getString(ResourceIds.confirmText), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {

            // The activity is chosen by type. For SBERBANK, SKY_TECH and DATAPHONE it also depends
            // on the connection type or driver in the stored settings.
            Intent intent = null;
            if (cardPaySystem.getType() == CardPaySystemType.IBOX_PRO) {
              intent = new Intent(activity, IBoxActivity.class);
            } else if (cardPaySystem.getType() == CardPaySystemType.SBERBANK) {
              // The settings string is parsed only at this point, after confirmation, not while
              // the row is bound.
              SberbankSettings settings = SberbankSettings.fromJson(cardPaySystem.getSettings());
              if (settings.getConnectionType() == SberbankConnectionType.AIDL) {
                intent = new Intent(activity, SberbankTransportUposActivity.class);
              } else if (settings.getConnectionType() == SberbankConnectionType.UPOS) {
                intent = new Intent(activity, SberbankUposActivity.class);
              } else if (settings.getConnectionType() == SberbankConnectionType.AIDL_RETAIL) {
                intent = new Intent(activity, SberbankRetailUposActivity.class);
              }
            } else if (cardPaySystem.getType() == CardPaySystemType.MERCURIUS) {
              intent = new Intent(activity, MercuriusActivity.class);
              // MERCURIUS, MULTIPOS and AZUR screens get the raw settings string under "settings";
              // the other screens get only the id.
              intent.putExtra("settings", cardPaySystem.getSettings());
            } else if (cardPaySystem.getType() == CardPaySystemType.SKY_TECH) {
              ElnoDexSettings settings = ElnoDexSettings.fromJson(cardPaySystem.getSettings());
              if (settings.getDriver() == ElnoDexDriver.SMART_SKY) {
                intent = new Intent(activity, SmartSkyActivity.class);
              } else if (settings.getDriver() == ElnoDexDriver.MULTIPOS) {
                intent = new Intent(activity, MultiposActivity.class);
                intent.putExtra("settings", cardPaySystem.getSettings());
              }
            } else if (cardPaySystem.getType() == CardPaySystemType.DATAPHONE) {
              DataphoneSettings settings = DataphoneSettings.parse(cardPaySystem.getSettings());
              if (settings.getType() == DataphoneConnectionType.AIDL) {
                intent = new Intent(activity, DataphoneRncbActivity.class);
              } else if (settings.getType() == DataphoneConnectionType.AIDL_VTB) {
                intent = new Intent(activity, DataphoneVtbActivity.class);
              } else if (settings.getType() == DataphoneConnectionType.AIDL_ALPHA) {
                intent = new Intent(activity, DataphoneAlphaActivity.class);
              } else if (settings.getType() == DataphoneConnectionType.AIDL_GPB) {
                intent = new Intent(activity, DataphoneGpbActivity.class);
              } else if (settings.getType() == DataphoneConnectionType.BLUE_PAD_50) {
                intent = new Intent(activity, DataphoneBluePadActivity.class);
              }
            } else if (cardPaySystem.getType() == CardPaySystemType.AZUR) {
              intent = new Intent(activity, AzurPOSActivity.class);
              intent.putExtra("settings", cardPaySystem.getSettings());
            }
            // Each target reads "settlement" = true and the id as a string, e.g. id 42 is sent as
            // "42".
            intent.putExtra("settlement", true);
            intent.putExtra("id", String.valueOf(cardPaySystem.getId()));
            activity.startActivity(intent);
          }
        });
        dialog.show();
      }
    });
  }

  @Override
  public int getCount() {
    // Guards against the null cursor the adapter starts with.
    if (getCursor() == null) {
      return 0;
    }
    return super.getCount();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return inflater.inflate(LayoutIds.cardPaySystemItem, parent, false);
  }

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
