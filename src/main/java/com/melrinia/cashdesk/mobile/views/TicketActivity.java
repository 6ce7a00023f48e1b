/*
 * Runs the sale screen. It places a PaymentFragment in a drawer layout and keeps the customer's
 * phone and email for the next receipt. Each completed payment becomes an asynchronous
 * RegisterReceiptTask. The task's outcome comes back as a sticky EventBus event in onKkmResult.
 * That method resets the contacts and the order, then, depending on PrintSettings, starts
 * printing, queues a pending receipt, shows snackbars or opens a QR dialog. The contacts are
 * shared mutable state: the contacts dialog sets them, onPayment reads them, and every result
 * resets them.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.ReceiptBundle;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import app.database2.NomenclatureTable;
import app.database2.ReceiptDao;
import json.JsonUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import print.jobs.PrintReceiptTask;

import app.resources.LayoutIds2;
import res.MenuIds;
import app.resources.StringIds2;
import app.resources.ViewIds;

import app.task.CloseShiftTask;
import app.task.RegisterReceiptTask;

import app.cardpay.azur.PaymentFragment;
import app.cardpay.azur.PhoneEmailDialog;
import app.cardpay.azur.ReceiptQrDialog;

import app.util.CommonUtils;
import app.util.PrintSettings;
import app.util.SnackbarUtils;

public class TicketActivity extends AbstractActivityWithDrawer implements PhoneEmailDialog.ContactsListener, PaymentFragment.PaymentListener {
   /**
    * Starts as the preference default, with the phone null; onKkmResult restores both values after
    * every receipt result.
    */
   private String customerEmail = PreferenceAccessor.getString(StringPref.DEFAULT_CUSTOMER_EMAIL);
   private String customerPhone;

   private TextView expiryView;
   /**
    * Created in onCreate and cancelled and nulled in onDestroy, which stops the ticks that write
    * to expiryView.
    */
   private Timer refreshTimer;

   /**
    * Finds the fragment by its class-name tag; returns null when no fragment is attached under
    * that tag, which the menu and onKkmResult check for.
    */
   private PaymentFragment findTicketFragment() {
      return (PaymentFragment) getSupportFragmentManager().findFragmentByTag(PaymentFragment.class.getName());
   }

   /**
    * True when either contact is not blank; for example, a blank default email with phone "123"
    * gives true.
    */
   public boolean hasCustomerData() {
      return !CommonUtils.isBlank(customerEmail) || !CommonUtils.isBlank(customerPhone);
   }

   /**
    * The task takes the contacts held at this moment, the split amounts and the product map; card
    * details are set before runAsync. The outcome comes back to onKkmResult, not here.
    */
   @Override public void onPayment(BigDecimal cash, BigDecimal card, Map productList, String number, CardPaySystemType paySystemType, String authCode) {
      RegisterReceiptTask task =  new RegisterReceiptTask(customerPhone, customerEmail, cash, card, productList);
      task.setPaySystemType(paySystemType);
      task.setCardNumber(number);
      task.setAuthCode(authCode);
      task.runAsync();
   }

   /**
    * Overwrites both values, blank ones included; they stay until the next receipt result resets
    * them.
    */
   @Override  public void onContactsEntered(String phone, String email) {
      customerEmail = email;
      customerPhone = phone;
   }

   @Override protected NavigationItem getNavigationItem() {
      return NavigationItem.TICKET;
   }

   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Passes every activity result on to the payment fragment unchanged.
      findTicketFragment().onActivityResult(requestCode, resultCode, data);
   }

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(LayoutIds2.ticket_fragment);

      expiryView = (TextView) findViewById(ViewIds.d_expires);
      // Sets the label once straight away, because the first timer tick is only posted to the UI
      // thread later.
      String fmt = getString(StringIds2.expires_in) + CommonUtils.formatRemainingTime(App.getInstance().getSessionExpireTime());
      expiryView.setText(fmt);
      refreshTimer = new Timer();
      // refresh the remaining session time once a minute and close the shift when it runs out
      refreshTimer.scheduleAtFixedRate(new TimerTask() {
         @Override
         public void run() {
            // TimerTask runs on the Timer's own thread, so the tick is posted to the UI thread,
            // where expiryView may be touched.
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // Any exception is caught here, so a failing tick does not escape the runnable
                  // on the UI thread.
                  try {
                     // Milliseconds left in the session; an expiry 60000 ms ahead gives 60000,
                     // which is above 0, so no close is started.
                     long remainingTime = App.getInstance().getSessionExpireTime() - new Date().getTime();
                     if (remainingTime <= 0) {
                        new CloseShiftTask(false).runAsync();
                     }
                     // The label is refreshed on every tick, whether or not a shift close was just
                     // started.
                     expiryView.setText(getString(StringIds2.expires_in) + CommonUtils.formatRemainingTime(App.getInstance().getSessionExpireTime()));
                  }
                  catch (Throwable e) {
                  }
               }
            });
         }
      }, 0, 1000 * 60);

      // Toolbar title: the root-group title when no current group is set, otherwise the name of
      // that group loaded by id from NomenclatureTable.
      String group  = CommonUtils.isEmpty(App.getInstance().getCurrentGroup()) ? getString(StringIds2.root_group_title) :
                      new NomenclatureTable().findById(App.getInstance().getCurrentGroup()).getName();
      setupDrawer(setupToolbar(group), savedInstanceState);

      // The ticket_order layout is inflated into the container first, and the payment fragment
      // then goes into the same container.
      getLayoutInflater().inflate(LayoutIds2.ticket_order, (ViewGroup) findViewById(ViewIds.fragment_container));
      replaceFragment(PaymentFragment.newInstance(), ViewIds.fragment_container);

      // Only on a fresh start and only when no KKM is current, so recreation with saved state does
      // not start another connect.
      if(savedInstanceState == null && App.getCurrentKkm() == null) {
         new DefaultKkmConnectTask().runAsync();
      }
      // A receipt handed in by another app (StartActivity's receipt_bundle) is stored and
      // registered on a fresh start; its outcome comes to onKkmResult like a sale's.
      String externalReceipt = getIntent().getStringExtra("KEY_EXTERNAL_RECEIPT");
      if(savedInstanceState == null && externalReceipt != null) {
         // The JSON is parsed into a ReceiptBundle and stored through ReceiptDao; the value
         // saveBundle returns is what the task registers.
         ReceiptBundle bundle = JsonUtils.fromJson(externalReceipt, ReceiptBundle.class);
         new RegisterReceiptTask(new ReceiptDao().saveBundle(bundle)).runAsync();
      }
   }

   @Override public boolean onCreateOptionsMenu(Menu menu) {
      // Each of the three items gets a listener that returns true, which marks the click as
      // handled.
      getMenuInflater().inflate(MenuIds.opt_ticket, menu);
      MenuItem item = menu.findItem(ViewIds.opt_customer_data);
      item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override public boolean onMenuItemClick(MenuItem menuItem) {
            FragmentManager fm = getSupportFragmentManager();
            // The dialog is prefilled with the current contacts; what the user enters comes back
            // through onContactsEntered.
            PhoneEmailDialog dialog = PhoneEmailDialog.newInstance(customerPhone, customerEmail);
            dialog.show(fm, PhoneEmailDialog.class.getName());
            return true;
         }
      });

      item = menu.findItem(ViewIds.opt_new_ticket);
      item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override public boolean onMenuItemClick(MenuItem menuItem) {
            PaymentFragment f = findTicketFragment();
            // Empties the order only; the stored customer contacts are kept.
            if(f != null) f.clearOrder();
            return true;
         }
      });

      item = menu.findItem(ViewIds.opt_receipts_history);
      item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override public boolean onMenuItemClick(MenuItem menuItem) {
            Intent intent = new Intent(getApplication(), ReceiptsHistoryActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the current task, so the history screen
            // starts in a fresh task in place of this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
         }
      });
      return true;
   }

   @Override protected void onDestroy() {
      super.onDestroy();
      if(refreshTimer != null) {
         refreshTimer.cancel();
         refreshTimer = null;
      }
   }

   /**
    * Sticky delivery hands over a result posted while no subscriber was registered; removing it at
    * once means the same result is not delivered again at the next registration.
    */
   @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
   public void onKkmResult(RegisterReceiptTask.RegisterReceiptResult result) {
      EventBus.getDefault().removeStickyEvent(result);
      customerEmail = PreferenceAccessor.getString(StringPref.DEFAULT_CUSTOMER_EMAIL);
      customerPhone = null;

      PaymentFragment f = findTicketFragment();
      if(f != null) f.clearOrder();

      // A null id means the receipt was not registered, so only a failure snackbar is shown.
      if (result.getId() == null) {
         SnackbarUtils.showTimedSnackbar(this, getResources().getString(StringIds2.receipt_register_failed));
      }
      else {
         // Printing and queueing a pending receipt both need an empty error, even when an id
         // exists.
         if (PrintSettings.isTicketWithLinkPrint() && (result.getError() == null)) {
            PrintReceiptTask task = new PrintReceiptTask(result.getId());
            task.runAsync();
         }
         if (PrintSettings.isCashReceiptPrint() && (result.getError() == null)) {
            App.getInstance().addPendingReceipt(result.getId());
         }
         // When isSuccess is false: with no error text a timed snackbar appears; with error text
         // an indefinite snackbar shows it.
         if (!result.isSuccess()) {
            if(result.getError() == null) {
               SnackbarUtils.showTimedSnackbar(this, getResources().getString(StringIds2.receipt_failed));
            }
            else {
               SnackbarUtils.showIndefiniteSnackbar(this, "Ошибка: " + result.getError());
            }
         }
         // The QR dialog appears whenever the setting is on and an id exists, successful or not.
         if (PrintSettings.isQrOutputShown()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ReceiptQrDialog qrDialog = ReceiptQrDialog.newInstance(result.getId());
            qrDialog.show(fragmentManager, ReceiptQrDialog.class.getName());
         }
      }
   }
}
