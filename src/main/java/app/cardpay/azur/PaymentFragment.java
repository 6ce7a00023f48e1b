/*
 * Lets the cashier pick items from a two-column grid, keeps a running total and finishes the sale
 * by cash or by card. Each tap on a grid cell adds that row's item to the adapter selection and
 * its selling price to total, and then both pay buttons are redrawn. Cash goes straight to the
 * host's PaymentListener. Card starts a terminal activity chosen from the first stored
 * CardPaySystem and reports the payment from onActivityResult, or reports it at once when no pay
 * system is stored. Both buttons first require a non-zero total and customer contacts on the
 * TicketActivity host.
 */
package app.cardpay.azur;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CursorRecyclerAdapter;
import app.adapters.NomenclatureAdapter2;
import app.database2.CardPaySystemTable;
import app.database2.NomenclatureTable;
import json.JsonUtils;
import loaders.CashboxCursorLoader;
import loaders.CursorLoaderCallbacks;
import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.util.CommonUtils;
import app.util.MoneyFormat;
import app.util.MoneyMath;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.Permission;
import com.melrinia.cashdesk.mobile.models.SberbankConnectionType;
import com.melrinia.cashdesk.mobile.models.SberbankSettings;
import com.melrinia.cashdesk.mobile.models.ElnoDexDriver;
import com.melrinia.cashdesk.mobile.models.ElnoDexSettings;
import com.melrinia.cashdesk.mobile.views.TicketActivity;
import com.melrinia.cashdesk.mobile.views.cp.AzurPOSActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneAlphaActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneBluePadActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneGpbActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneRncbActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneVtbActivity;
import com.melrinia.cashdesk.mobile.views.cp.IBankSbpActivity;
import com.melrinia.cashdesk.mobile.views.cp.IBoxActivity;
import com.melrinia.cashdesk.mobile.views.cp.IngenicoAarActivity;
import com.melrinia.cashdesk.mobile.views.cp.GaltatraRpcPaymentActivity;
import com.melrinia.cashdesk.mobile.views.cp.MercuriusActivity;
import com.melrinia.cashdesk.mobile.views.cp.PayMeActivity;
import com.melrinia.cashdesk.mobile.views.cp.RaiffeisenActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankRetailUposActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankSbpActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankTransportUposActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankUposActivity;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneConnectionType;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneSettings;
import com.melrinia.cashdesk.mobile.views.cp.sky_tech.MultiposActivity;
import com.melrinia.cashdesk.mobile.views.cp.sky_tech.SmartSkyActivity;
import com.melrinia.cashdesk.mobile.views.fragments.BaseInputFragment;

import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.util.Map;

import ui.Permissions;

public class PaymentFragment extends BaseInputFragment {
   private Button cardButton;
   private Button cashButton;
   private RecyclerView itemsView;
   private NomenclatureAdapter2 itemsAdapter;
   private CashboxCursorLoader loader;
   private LinearLayout emptyView;
   /**
    * Read once when the fragment is constructed; null means no card terminal is configured, which
    * makes the card button report the payment directly.
    */
   private CardPaySystem paySystem = (new CardPaySystemTable()).findFirst();
   /**
    * Running sum of the selling prices of selected items; addNomenclature and clearOrder change it
    * together with the adapter selection, keeping the two in step.
    */
   private BigDecimal total = BigDecimal.ZERO;

   /**
    * Both buttons show the same amount under their own title. The title is a 9 dp dark label on
    * the first line and the amount is 16 dp below it.
    */
   private void showTotal(BigDecimal value) {
      // Formatted once; the same amount text feeds both buttons.
      String formatted = MoneyFormat.formatAmountTwoDecimals(value);
      SpannableStringBuilder text = new SpannableStringBuilder();
      SpannableString cardTitle = new SpannableString(this.getResources().getString(ResourceIds.cardPaymentLabel) + "\n");
      // The title's size and color spans cover its whole text, including the line break, so the
      // appended amount keeps its own 16 dp size and the button's text color.
      cardTitle.setSpan(new AbsoluteSizeSpan(9, true), 0, cardTitle.length(), 0);
      cardTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#28282A")), 0, cardTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.append(cardTitle);
      SpannableString ss2 = new SpannableString(formatted);
      ss2.setSpan(new AbsoluteSizeSpan(16, true), 0, ss2.length(), 0);
      text.append(ss2);
      this.cardButton.setText(text, TextView.BufferType.SPANNABLE);
      SpannableStringBuilder text2 = new SpannableStringBuilder();
      SpannableString cashTitle = new SpannableString(this.getResources().getString(ResourceIds.cashPaymentLabel) + "\n");
      cashTitle.setSpan(new AbsoluteSizeSpan(9, true), 0, cashTitle.length(), 0);
      cashTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#28282A")), 0, cashTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      text2.append(cashTitle);
      ss2.setSpan(new AbsoluteSizeSpan(16, true), 0, ss2.length(), 0);
      text2.append(ss2);
      this.cashButton.setText(text2, TextView.BufferType.SPANNABLE);
   }

   private boolean validateOrder() {
      // compareTo is used instead of equals so that zero at any scale, such as 0.00, counts as an
      // empty order.
      if (this.total.compareTo(BigDecimal.ZERO) == 0) {
         SnackbarUtils.showIndefiniteSnackbar(this.getActivity(), "Выберите билеты");
         return false;
      } else if (!((TicketActivity)this.getActivity()).hasCustomerData()) {
         SnackbarUtils.showIndefiniteSnackbar(this.getActivity(), "Укажите контакты покупателя");
         return false;
      } else {
         return true;
      }
   }

   public static PaymentFragment newInstance() {
      // The arguments bundle is empty; the fragment reads the pay-system table and the host
      // activity instead.
      PaymentFragment fragment = new PaymentFragment();
      Bundle arguments = new Bundle();
      fragment.setArguments(arguments);
      return fragment;
   }

   private void addNomenclature(Nomenclature nomenclature) {
      // Selection and total move together: with total 350, adding an item priced 120 marks it in
      // the adapter and makes total 470, and then both buttons are redrawn.
      this.itemsAdapter.addToSelection(nomenclature);
      this.total = MoneyMath.sumScaled2(this.total, nomenclature.getSellingPrice());
      this.showTotal(this.total);
   }

   private void addItemFromCursor(int position, Cursor cursor) {
      // The adapter's cursor is shared, so it is moved to the clicked row before NomenclatureTable
      // reads the entity at the current position.
      cursor.moveToPosition(position);
      Nomenclature nomenclature = (new NomenclatureTable()).readEntity(cursor);
      this.addNomenclature(nomenclature);
   }

   public void clearOrder() {
      // Resets selection and total together, so the buttons show zero and validateOrder rejects
      // payment until something is picked again.
      this.itemsAdapter.clearSelection();
      this.total = BigDecimal.ZERO;
      this.showTotal(this.total);
   }

   public Map getSelectedItems() {
      // The adapter's map of selected items to quantities; the same map goes into the SBP intent
      // as JSON and into every onPayment call in this fragment.
      return this.itemsAdapter.getSelectedQuantities();
   }

   @Override
   protected boolean isHomeAsUpEnabled() {
      return false;
   }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A cancelled or failed payment leaves the order untouched. The request
      // code is not checked, and an OK result must carry an Intent. paySystem is non-null here
      // because the activity is only started when it is.
      if (resultCode == Activity.RESULT_OK) {
         // Missing extras give a null slip or transaction id, which are passed on as they are; the
         // current total is reported as the card amount.
         String slip = data.getStringExtra("slip");
         String paymentId = data.getStringExtra("transactionId");
         ((PaymentListener)this.callbackHost)
            .onPayment(null, this.total, this.itemsAdapter.getSelectedQuantities(), slip, this.paySystem.getType(), paymentId);
      }
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(StringIds2.fragmentPayment, container, false);
   }

   public void onResume() {
      super.onResume();
   }

   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.itemsView = (RecyclerView)this.findViewInRoot(ViewIds.itemsList);
      this.itemsView.setHasFixedSize(false);
      GridLayoutManager layoutManager = new GridLayoutManager(this.getContext(), 2);
      this.itemsView.setLayoutManager(layoutManager);
      this.itemsAdapter = new NomenclatureAdapter2();
      this.itemsAdapter.setOnItemClickListener(new CursorRecyclerAdapter.OnItemClickListener() {
         private long lastClickTime = 0L;

         // Ignores clicks that come within 400 ms of the previous accepted one
         public void onItemClick(Cursor cursor, int position) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - this.lastClickTime > 400L) {
               PaymentFragment.this.addItemFromCursor(position, cursor);
               this.lastClickTime = currentTime;
            }
         }
      });
      this.itemsView.setAdapter(this.itemsAdapter);
      this.loader = new CashboxCursorLoader(null, this.getContext());
      // Shows all items, narrowed to the app's current group only when one is set.
      this.loader.setShowAll(true);
      if (!CommonUtils.isEmpty2(App.getInstance().getCurrentGroup())) {
         this.loader.setFilter(App.getInstance().getCurrentGroup());
      }

      // Every reload replaces the adapter's cursor and scrolls back to the first item.
      this.loader.setCursorListener(new CursorLoaderCallbacks.CursorListener() {
         public void onCursorLoaded(Cursor cursor) {
            PaymentFragment.this.itemsAdapter.swapCursor(cursor);
            PaymentFragment.this.itemsView.scrollToPosition(0);
         }
      });
      // Loader id 0 in this fragment's LoaderManager; the loader object itself serves as the
      // callbacks.
      this.getLoaderManager().initLoader(0, null, this.loader);
      // Checked once, right after init: if the loader's cursor has no rows at this point, the
      // empty view is shown.
      if (this.loader.getCursor().getCount() == 0) {
         this.emptyView = (LinearLayout)this.findViewInRoot(ViewIds.emptyView);
         this.emptyView.setVisibility(View.VISIBLE);
      }

      this.cardButton = (Button)this.findViewInRoot(ViewIds.cardButton);
      this.addDisposable(RxUtils.clicksThrottled(this.cardButton).subscribe(new Consumer() {
         public void accept(Object o) {
            if (PaymentFragment.this.validateOrder()) {
               // A configured terminal gets its own activity; without one, the sale is reported as
               // card-paid at once, with no slip, system type or transaction id.
               if (PaymentFragment.this.paySystem != null) {
                  Intent intent = null;
                  // The activity is chosen by pay-system type and, for Sberbank, Sky Tech and
                  // Dataphone, by a sub-type parsed from the stored settings string; some targets
                  // also receive that raw string as the settings extra.
                  if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.IBOX_PRO) {
                     intent = new Intent(PaymentFragment.this.getContext(), IBoxActivity.class);
                  } else if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.SBERBANK) {
                     SberbankSettings sberbankSettings = SberbankSettings.fromJson(PaymentFragment.this.paySystem.getSettings());
                     if (sberbankSettings.getConnectionType() == SberbankConnectionType.AIDL) {
                        intent = new Intent(PaymentFragment.this.getContext(), SberbankTransportUposActivity.class);
                     } else if (sberbankSettings.getConnectionType() == SberbankConnectionType.UPOS) {
                        intent = new Intent(PaymentFragment.this.getContext(), SberbankUposActivity.class);
                     } else if (sberbankSettings.getConnectionType() == SberbankConnectionType.AIDL_RETAIL) {
                        intent = new Intent(PaymentFragment.this.getContext(), SberbankRetailUposActivity.class);
                     } else if (sberbankSettings.getConnectionType() == SberbankConnectionType.SBP) {
                        intent = new Intent(PaymentFragment.this.getContext(), SberbankSbpActivity.class);
                        intent.putExtra("settings", PaymentFragment.this.paySystem.getSettings());
                        intent.putExtra("nomenclaturesCount", JsonUtils.toJson(PaymentFragment.this.getSelectedItems()));
                     }
                  } else if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.PAY_ME) {
                     intent = new Intent(PaymentFragment.this.getContext(), PayMeActivity.class);
                  } else if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.MERCURIUS) {
                     intent = new Intent(PaymentFragment.this.getContext(), MercuriusActivity.class);
                     intent.putExtra("settings", PaymentFragment.this.paySystem.getSettings());
                  } else {
                     ElnoDexSettings settings;
                     if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.SKY_TECH) {
                        settings = ElnoDexSettings.fromJson(PaymentFragment.this.paySystem.getSettings());
                        // Only MULTIPOS receives the raw settings; SMART_SKY starts with the
                        // common extras alone.
                        if (settings.getDriver() == ElnoDexDriver.SMART_SKY) {
                           intent = new Intent(PaymentFragment.this.getContext(), SmartSkyActivity.class);
                        } else if (settings.getDriver() == ElnoDexDriver.MULTIPOS) {
                           intent = new Intent(PaymentFragment.this.getContext(), MultiposActivity.class);
                           intent.putExtra("settings", PaymentFragment.this.paySystem.getSettings());
                        }
                     } else if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.DATAPHONE) {
                        // Parsed with DataphoneSettings.parse; none of the five Dataphone
                        // activities gets a settings extra.
                        DataphoneSettings dataphoneSettings = DataphoneSettings.parse(PaymentFragment.this.paySystem.getSettings());
                        if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL) {
                           intent = new Intent(PaymentFragment.this.getContext(), DataphoneRncbActivity.class);
                        } else if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL_VTB) {
                           intent = new Intent(PaymentFragment.this.getContext(), DataphoneVtbActivity.class);
                        } else if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL_ALPHA) {
                           intent = new Intent(PaymentFragment.this.getContext(), DataphoneAlphaActivity.class);
                        } else if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL_GPB) {
                           intent = new Intent(PaymentFragment.this.getContext(), DataphoneGpbActivity.class);
                        } else if (dataphoneSettings.getType() == DataphoneConnectionType.BLUE_PAD_50) {
                           intent = new Intent(PaymentFragment.this.getContext(), DataphoneBluePadActivity.class);
                        }
                     } else if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.AZUR) {
                        intent = new Intent(PaymentFragment.this.getContext(), AzurPOSActivity.class);
                        intent.putExtra("settings", PaymentFragment.this.paySystem.getSettings());
                     } else if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.INGENICO) {
                        intent = new Intent(PaymentFragment.this.getContext(), IngenicoAarActivity.class);
                     } else if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.RAIFFEISEN) {
                        intent = new Intent(PaymentFragment.this.getContext(), RaiffeisenActivity.class);
                        intent.putExtra("settings", PaymentFragment.this.paySystem.getSettings());
                     } else if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.IBANK_SBP) {
                        intent = new Intent(PaymentFragment.this.getContext(), IBankSbpActivity.class);
                        intent.putExtra("settings", PaymentFragment.this.paySystem.getSettings());
                     } else if (PaymentFragment.this.paySystem.getType() == CardPaySystemType.GALTATRA) {
                        intent = new Intent(PaymentFragment.this.getContext(), GaltatraRpcPaymentActivity.class);
                        intent.putExtra("settings", PaymentFragment.this.paySystem.getSettings());
                     }
                  }

                  // Reached when no branch matched the type or sub-type; the user sees an
                  // unsupported-terminal message and no activity starts.
                  if (intent == null) {
                     SnackbarUtils.showIndefiniteSnackbar(PaymentFragment.this.getActivity(), "Терминал не поддерживается");
                     return;
                  }
                  // Extras that every terminal activity receives: the total as a BigDecimal, which
                  // is Serializable, and the pay system id converted to a string.
                  intent.putExtra("amount", PaymentFragment.this.total);
                  intent.putExtra("id", String.valueOf(PaymentFragment.this.paySystem.getId()));
                  // Request code 1; the result arrives in onActivityResult.
                  PaymentFragment.this.startActivityForResult(intent, 1);
               } else {
                  ((PaymentListener)PaymentFragment.this.callbackHost)
                     .onPayment(null, PaymentFragment.this.total, PaymentFragment.this.itemsAdapter.getSelectedQuantities(), null, null, null);
               }
            }
         }
      }));
      // Visibility is decided once per view creation from the current permissions; the click
      // subscription stays in place either way.
      if (!Permissions.hasCurrentPermission(Permission.RECEIPTS_CARD_PAYMENT)) {
         this.cardButton.setVisibility(View.GONE);
      }

      this.cashButton = (Button)this.findViewInRoot(ViewIds.cashButton);
      this.addDisposable(RxUtils.clicksThrottled(this.cashButton).subscribe(new Consumer() {
         public void accept(Object o) {
            // Cash sales need no terminal: after validation, the total is reported as the cash
            // amount with no slip, system type or transaction id.
            if (PaymentFragment.this.validateOrder()) {
               ((PaymentListener)PaymentFragment.this.callbackHost)
                  .onPayment(PaymentFragment.this.total, null, PaymentFragment.this.itemsAdapter.getSelectedQuantities(), null, null, null);
            }
         }
      }));
      if (!Permissions.hasCurrentPermission(Permission.RECEIPTS_CASH_PAYMENT)) {
         this.cashButton.setVisibility(View.GONE);
      }

      // Draws the current total on both buttons before any tap, zero for a new fragment, so their
      // titles and amount appear from the start.
      this.showTotal(this.total);
   }

   /**
    * In every call in this fragment exactly one of cashAmount and cardAmount is non-null and
    * equals total; the host behind callbackHost must implement this interface.
    */
   public interface PaymentListener {
      void onPayment(BigDecimal cashAmount, BigDecimal cardAmount, Map items, String slip, CardPaySystemType paySystemType, String transactionId);
   }
}
