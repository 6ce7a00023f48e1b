/*
 * Runs a single-amount sale screen. The cashier types an amount on an on-screen or hardware
 * keypad, can enter a customer phone and email, and pays by cash or card. Cash sales go straight
 * to RegisterReceiptTask. Card sales first launch a terminal-specific activity chosen from the
 * selected CardPaySystem and its settings, and the receipt is registered in onActivityResult once
 * that activity returns OK. Registration outcomes come back as a sticky RegisterReceiptResult
 * event in onKkmResult, which resets the form and starts printing or QR display, while a
 * per-minute timer shows the remaining shift time and starts closing the shift once it has run
 * out.
 */
package com.melrinia.cashdesk.mobile.views;

import app.task.CloseShiftTask;
import app.task.RegisterReceiptTask;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.OrganizationPropertyName;
import com.melrinia.cashdesk.mobile.models.Permission;
import com.melrinia.cashdesk.mobile.models.ReceiptBundle;
import com.melrinia.cashdesk.mobile.models.SberbankConnectionType;
import com.melrinia.cashdesk.mobile.models.SberbankSettings;
import com.melrinia.cashdesk.mobile.models.ElnoDexDriver;
import com.melrinia.cashdesk.mobile.models.ElnoDexSettings;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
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
import com.melrinia.cashdesk.mobile.views.custom_views.KeyboardView;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import io.reactivex.functions.Consumer;

import app.resources.LayoutIds2;
import app.resources.StringIds2;
import app.resources.ViewIds;
import app.resources.ResourceIds;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import print.jobs.PrintReceiptTask;

import app.util.DecimalInputFilter;
import app.util.DecimalRangeFilter;
import app.util.MoneyMath;
import app.util.MoneyFormat;
import app.util.RxUtils;
import app.util.CommonUtils;
import app.util.SnackbarUtils;
import app.util.PrintSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.Permissions;

import app.database2.CardPaySystemTable;
import app.database2.NomenclatureTable;
import app.database2.OrganizationTable;
import app.database2.ReceiptDao;

import json.JsonUtils;

import app.cardpay.azur.PhoneEmailDialog;
import app.cardpay.azur.ReceiptQrDialog;

/**
 * Implements PhoneEmailDialog.ContactsListener so the contact dialog opened from the menu can hand
 * the entered phone and email back through onContactsEntered.
 */
public class TaxiActivity extends AbstractActivityWithDrawer implements PhoneEmailDialog.ContactsListener {
    private EditText amountInput;
    private KeyboardView keyboard;
    private ImageButton backspaceButton;
    private TextView timeLabel;
    private Button cardButton;
    private Button cashButton;
    /**
     * Starts null and is set back to null after each result; either this or customerEmail must be
     * non-blank for validateInput to pass.
     */
    private String customerContact;
    /**
     * Preloaded from the default-email preference when the activity is constructed and again after
     * each result, so when that preference is set, validateInput accepts a sale without the
     * contact dialog ever being opened.
     */
    private String customerEmail = PreferenceAccessor.getString(StringPref.DEFAULT_CUSTOMER_EMAIL);
    /**
     * The pay system marked as selected in CardPaySystemTable, read once in onCreate; when it is
     * null, the card button registers the receipt without any terminal step.
     */
    private CardPaySystem cardPaySystem;
    private TextView nomenclatureName;
    private Timer refreshTimer;
    /**
     * Cancelled and cleared in onDestroy alongside refreshTimer when it is non-null.
     */
    private Timer secondaryTimer;

    /**
     * The checks run in order and stop at the first failure, each showing an indefinite snackbar:
     * a blank amount fails first, then the sale fails if both email and contact are blank; one of
     * the two is enough.
     */
    private boolean validateInput() {
        if (CommonUtils.isBlank(amountInput.getText().toString())) {
            SnackbarUtils.showIndefiniteSnackbar(this, "Укажите сумму");
            return false;
        }
        if (CommonUtils.isBlank(customerEmail) && CommonUtils.isBlank(customerContact)) {
            SnackbarUtils.showIndefiniteSnackbar(this, "Укажите контакты покупателя");
            return false;
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hardware key presses become clicks on the on-screen keypad buttons, so typed digits go
        // through the same path as taps, including the keypad binding and the input filters. Only
        // ACTION_DOWN is consumed; the matching key-up and all other keys fall through to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_0) {
                keyboard.getButton0().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
                keyboard.getButton1().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_2) {
                keyboard.getButton2().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_3) {
                keyboard.getButton3().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_4) {
                keyboard.getButton4().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_5) {
                keyboard.getButton5().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_6) {
                keyboard.getButton6().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_7) {
                keyboard.getButton7().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_8) {
                keyboard.getButton8().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_9) {
                keyboard.getButton9().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_PERIOD) {
                keyboard.getButtonComma().performClick();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                backspaceButton.performClick();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onContactsEntered(String contact, String email) {
        customerEmail = email;
        customerContact = contact;
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.TAXI;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Any other result goes to the base class and no receipt is
        // registered. The amount is read again from the input, which still holds the text sent to
        // the terminal because nothing clears it before onKkmResult.
        if (resultCode == -1) {
            // The "slip" extra is passed on as the card number and the "transactionId" extra as
            // the auth code.
            String pan = data.getStringExtra("slip");
            String authCode = data.getStringExtra("transactionId");
            // The third argument is null and the amount goes in the fourth, the reverse of the
            // cash button, with the pay system type, card number and auth code set on the task
            // before it starts.
            RegisterReceiptTask task = new RegisterReceiptTask(
                    customerContact,
                    customerEmail,
                    null,
                    MoneyMath.parseFixedScale(2, amountInput.getText().toString())
            );
            task.setPaySystemType(cardPaySystem.getType());
            task.setCardNumber(pan);
            task.setAuthCode(authCode);
            task.start();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activity_taxi);

        timeLabel = (TextView) findViewById(ViewIds.time_remaining);
        // The label is filled once here so it already shows a value while the timer is being set
        // up.
        String timeLabelValue = getString(StringIds2.time_remaining_label) + CommonUtils.formatRemainingTime(App.getInstance().getSessionExpireTime());
        timeLabel.setText(timeLabelValue);

        refreshTimer = new Timer();
        // Fires immediately and then every 60 000 ms. TimerTask runs on the Timer's own background
        // thread, so the work is posted to the UI thread, where views may be touched.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The remaining value is milliseconds until the session expire time
                            // held by App. On every tick where it is zero or below, a
                            // CloseShiftTask(false) is started, and the label is still refreshed
                            // afterwards.
                            long remaining = App.getInstance().getSessionExpireTime() - new Date().getTime();
                            // the shift time has run out
                            if (remaining <= 0L) {
                                new CloseShiftTask(false).start();
                            }
                            String value = getString(StringIds2.time_remaining_label) + CommonUtils.formatRemainingTime(App.getInstance().getSessionExpireTime());
                            timeLabel.setText(value);
                        } catch (Throwable t) {
                            // ignored
                        }
                    }
                });
            }
        }, 0, 1000 * 60);

        CardPaySystemTable cardPaySystemTable = new CardPaySystemTable();
        // Read only here, so a terminal chosen elsewhere takes effect only when this activity is
        // created again.
        cardPaySystem = cardPaySystemTable.getSelected();

        setupDrawer(formatTitle(getString(StringIds2.taxi_title)), savedInstanceState);

        // The taxi info block is inflated into base_content, which is what makes the nomenclature
        // label below findable.
        getLayoutInflater().inflate(LayoutIds2.info_block_taxi, (ViewGroup) findViewById(ViewIds.base_content));

        nomenclatureName = (TextView) findViewById(ViewIds.nomenclature_name);

        // Shows the name of the first grouped nomenclature, or an empty label when the table
        // returns none; the value is only displayed and is not passed to any receipt task here.
        NomenclatureTable nomenclatureTable = new NomenclatureTable();
        String nomenclatureNameValue = "";
        Nomenclature nomenclature = nomenclatureTable.findFirstGrouped();
        if (nomenclature != null) {
            nomenclatureNameValue = nomenclature.getName();
        }
        nomenclatureName.setText(nomenclatureNameValue);

        amountInput = (EditText) findViewById(ViewIds.amount);

        OrganizationTable organizationTable = new OrganizationTable();
        // The organization of the current trade object supplies the optional per-receipt price
        // limit used by the filters below.
        Organization organization = organizationTable.findById(App.getInstance().getCurrentTradeObject().getOrganizationId());

        // DecimalInputFilter limits the amount to two fraction digits. The range filter is added
        // only when the organization has a limit value and the user lacks RECEIPTS_EXCEED_LIMITS:
        // a limit property of "5000" bounds input to 0..5000, while a user holding the permission,
        // or an organization without the property, gets only the decimal filter.
        List<InputFilter> filters = new ArrayList<>();
        filters.add(new DecimalInputFilter(null, 2));
        String priceLimitValue = organization.getPropertyValue(OrganizationPropertyName.RECEIPT_PRICE_LIMIT);
        if ((priceLimitValue != null) && Permissions.lacksPermission(Permission.RECEIPTS_EXCEED_LIMITS)) {
            filters.add(new DecimalRangeFilter(BigDecimal.ZERO, new BigDecimal(priceLimitValue), this));
        }
        amountInput.setFilters(filters.toArray(new InputFilter[0]));

        keyboard = (KeyboardView) findViewById(ViewIds.keyboard_container);
        // From here on the keypad writes into amountInput; hardware keys reach it through
        // dispatchKeyEvent.
        keyboard.bind(amountInput, 6);

        cardButton = (Button) findViewById(ViewIds.card_button);
        // Without RECEIPTS_CARD_PAYMENT the card button is hidden and never subscribed; the click
        // subscription is handed to addDisposable.
        if (Permissions.hasCurrentPermission(Permission.RECEIPTS_CARD_PAYMENT)) {
            addDisposable(RxUtils.clicksThrottled(cardButton).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    if (validateInput()) {
                        Intent intent = null;
                        // The activity is chosen by pay system type and, for types with several
                        // modes, by a connection type or driver parsed from the JSON settings;
                        // some targets also get the raw settings string as the "settings" extra.
                        if (cardPaySystem != null) {
                            if (cardPaySystem.getType() == CardPaySystemType.IBOX_PRO) {
                                intent = new Intent(TaxiActivity.this, IBoxActivity.class);
                            } else if (cardPaySystem.getType() == CardPaySystemType.SBERBANK) {
                                SberbankSettings sberbankSettings = SberbankSettings.fromJson(cardPaySystem.getSettings());
                                // Four connection types map to four activities; only the last of
                                // them also receives the settings extra.
                                if (sberbankSettings.getConnectionType() == SberbankConnectionType.AIDL) {
                                    intent = new Intent(TaxiActivity.this, SberbankTransportUposActivity.class);
                                } else if (sberbankSettings.getConnectionType() == SberbankConnectionType.UPOS) {
                                    intent = new Intent(TaxiActivity.this, SberbankUposActivity.class);
                                } else if (sberbankSettings.getConnectionType() == SberbankConnectionType.AIDL_RETAIL) {
                                    intent = new Intent(TaxiActivity.this, SberbankRetailUposActivity.class);
                                } else if (sberbankSettings.getConnectionType() == SberbankConnectionType.SBP) {
                                    intent = new Intent(TaxiActivity.this, SberbankSbpActivity.class);
                                    intent.putExtra("settings", cardPaySystem.getSettings());
                                }
                            } else if (cardPaySystem.getType() == CardPaySystemType.PAY_ME) {
                                intent = new Intent(TaxiActivity.this, PayMeActivity.class);
                            } else if (cardPaySystem.getType() == CardPaySystemType.MERCURIUS) {
                                intent = new Intent(TaxiActivity.this, MercuriusActivity.class);
                                intent.putExtra("settings", cardPaySystem.getSettings());
                            } else if (cardPaySystem.getType() == CardPaySystemType.SKY_TECH) {
                                ElnoDexSettings elnoDexSettings = ElnoDexSettings.fromJson(cardPaySystem.getSettings());
                                // The driver from the settings picks one of two activities, and
                                // only the second gets the settings extra.
                                if (elnoDexSettings.getDriver() == ElnoDexDriver.SMART_SKY) {
                                    intent = new Intent(TaxiActivity.this, SmartSkyActivity.class);
                                } else if (elnoDexSettings.getDriver() == ElnoDexDriver.MULTIPOS) {
                                    intent = new Intent(TaxiActivity.this, MultiposActivity.class);
                                    intent.putExtra("settings", cardPaySystem.getSettings());
                                }
                            } else if (cardPaySystem.getType() == CardPaySystemType.DATAPHONE) {
                                DataphoneSettings dataphoneSettings = DataphoneSettings.parse(cardPaySystem.getSettings());
                                // Five connection types each map to their own activity, none of
                                // which receives the settings extra.
                                if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL) {
                                    intent = new Intent(TaxiActivity.this, DataphoneRncbActivity.class);
                                } else if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL_VTB) {
                                    intent = new Intent(TaxiActivity.this, DataphoneVtbActivity.class);
                                } else if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL_ALPHA) {
                                    intent = new Intent(TaxiActivity.this, DataphoneAlphaActivity.class);
                                } else if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL_GPB) {
                                    intent = new Intent(TaxiActivity.this, DataphoneGpbActivity.class);
                                } else if (dataphoneSettings.getType() == DataphoneConnectionType.BLUE_PAD_50) {
                                    intent = new Intent(TaxiActivity.this, DataphoneBluePadActivity.class);
                                }
                            } else if (cardPaySystem.getType() == CardPaySystemType.AZUR) {
                                intent = new Intent(TaxiActivity.this, AzurPOSActivity.class);
                                intent.putExtra("settings", cardPaySystem.getSettings());
                            } else if (cardPaySystem.getType() == CardPaySystemType.INGENICO) {
                                intent = new Intent(TaxiActivity.this, IngenicoAarActivity.class);
                            } else if (cardPaySystem.getType() == CardPaySystemType.RAIFFEISEN) {
                                intent = new Intent(TaxiActivity.this, RaiffeisenActivity.class);
                                intent.putExtra("settings", cardPaySystem.getSettings());
                            } else if (cardPaySystem.getType() == CardPaySystemType.IBANK_SBP) {
                                intent = new Intent(TaxiActivity.this, IBankSbpActivity.class);
                                intent.putExtra("settings", cardPaySystem.getSettings());
                            } else if (cardPaySystem.getType() == CardPaySystemType.GALTATRA) {
                                intent = new Intent(TaxiActivity.this, GaltatraRpcPaymentActivity.class);
                                intent.putExtra("settings", cardPaySystem.getSettings());
                            }
                            // Intent stays null when the type, or the connection type or driver
                            // inside its settings, matches none of the branches; the sale is then
                            // refused with a snackbar and the entered amount stays in place.
                            if (intent == null) {
                                SnackbarUtils.showIndefiniteSnackbar(TaxiActivity.this, "Терминал не поддерживается");
                                return;
                            }
                            // Each launched activity gets the amount parsed at scale 2 and the pay
                            // system id as a string. Request code 1 is not checked in
                            // onActivityResult, which reacts only to the result code.
                            intent.putExtra("amount", MoneyMath.parseFixedScale(2, amountInput.getText().toString()));
                            intent.putExtra("id", String.valueOf(cardPaySystem.getId()));
                            startActivityForResult(intent, 1);
                        } else {
                            // With no terminal selected the receipt is registered at once with the
                            // amount in the card slot, and no card number, auth code or pay system
                            // type is set.
                            RegisterReceiptTask task = new RegisterReceiptTask(customerContact, customerEmail, null, MoneyMath.parseFixedScale(2, amountInput.getText().toString()));
                            task.start();
                        }
                    }
                }
            }));
        } else {
            cardButton.setVisibility(View.GONE);
        }

        cashButton = (Button) findViewById(ViewIds.cash_button);
        // Without RECEIPTS_CASH_PAYMENT the cash button is hidden. Otherwise a valid amount goes
        // in the third argument with the fourth null and is registered with no terminal step; the
        // outcome arrives in onKkmResult.
        if (Permissions.hasCurrentPermission(Permission.RECEIPTS_CASH_PAYMENT)) {
            addDisposable(RxUtils.clicksThrottled(cashButton).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object event) {
                    if (validateInput()) {
                        RegisterReceiptTask task = new RegisterReceiptTask(customerContact, customerEmail, MoneyMath.parseFixedScale(2, amountInput.getText().toString()), null);
                        task.start();
                    }
                }
            }));
        } else {
            cashButton.setVisibility(View.GONE);
        }

        backspaceButton = (ImageButton) findViewById(ViewIds.backspace_button);
        // A long press clears the whole amount at once.
        backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                amountInput.getText().clear();
                return true;
            }
        });
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces are stripped, the last character is dropped, and the rest is parsed,
                // reformatted and given a space and the ruble sign. With stripped text of length
                // 4, the first 3 characters are kept and reformatted; a single character clears
                // the field, and an empty field is left untouched.
                String normalized = MoneyFormat.stripAmountSpaces(amountInput.getText().toString());
                int amountLength = normalized.length();
                if (amountLength > 1) {
                    String beforeFraction = normalized.substring(0, amountLength - 1);
                    amountInput.setText(MoneyFormat.formatAmount(new BigDecimal(MoneyFormat.parseAmount(beforeFraction))));
                    amountInput.getText().append(" ").append("\u20BD");
                } else if (amountLength == 1) {
                    amountInput.getText().clear();
                }
            }
        });
        // Connects only on a fresh start and only when App holds no KKM session yet, so recreating
        // the screen, for example on rotation, does not start another connection.
        if ((savedInstanceState == null) && (App.getKkmSession() == null)) {
            new DefaultKkmConnectTask().start();
        }
        // A receipt handed in by another app (StartActivity's receipt_bundle) is stored and
        // registered on a fresh start; its outcome comes to onKkmResult like a sale's.
        String externalReceipt = getIntent().getStringExtra("KEY_EXTERNAL_RECEIPT");
        // The savedInstanceState check keeps the same external receipt from being saved and
        // registered again on recreation, because the launching intent, and so its extra, is kept
        // across recreation.
        if ((savedInstanceState == null) && (externalReceipt != null)) {
            ReceiptBundle bundle = JsonUtils.fromJson(externalReceipt, ReceiptBundle.class);
            new RegisterReceiptTask(new ReceiptDao().saveBundle(bundle)).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two menu actions are wired: the contact dialog and the receipts history.
        getMenuInflater().inflate(ResourceIds.receipt, menu);
        menu.findItem(ViewIds.customer_email_action).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FragmentManager fm = getSupportFragmentManager();
                // The dialog opens with the current contact and email, and its answer comes back
                // through onContactsEntered.
                PhoneEmailDialog form = PhoneEmailDialog.newInstance(customerContact, customerEmail);
                form.show(fm, PhoneEmailDialog.class.getName());
                return true;
            }
        });
        menu.findItem(ViewIds.run_history_action).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Started from the application context with NEW_TASK and CLEAR_TASK. NEW_TASK is
                // needed to start an activity from a non-activity context, and CLEAR_TASK removes
                // the current task, so this screen does not stay on the back stack.
                Intent intent = new Intent(getApplication(), ReceiptsHistoryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled so the minute tick stops touching views and stops starting
        // CloseShiftTask once the screen is gone.
        super.onDestroy();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (secondaryTimer != null) {
            secondaryTimer.cancel();
            secondaryTimer = null;
        }
    }

    /**
     * Sticky delivery on the main thread hands over a result posted while the activity was not
     * subscribed. Removing it first means each result is handled once instead of being delivered
     * again on the next subscription.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onKkmResult(RegisterReceiptTask.RegisterReceiptResult result) {
        EventBus.getDefault().removeStickyEvent(result);

        // The form is reset before any outcome is checked, so even a failed registration clears
        // the amount and restores the default email and null contact, and a retry needs them
        // entered again.
        amountInput.getText().clear();
        customerEmail = PreferenceAccessor.getString(StringPref.DEFAULT_CUSTOMER_EMAIL);
        customerContact = null;

        // A null id means there is no stored receipt: only an error snackbar is shown, and
        // printing and the QR dialog are skipped.
        if (result.getId() == null) {
            SnackbarUtils.showTimedSnackbar(this, getResources().getString(StringIds2.kkm_receipt_registration_error));
            return;
        }

        // With an id and no error, the receipt is queued in App as pending and/or printed as a
        // ticket with a link, depending on the two settings; this also happens when isSuccess is
        // false but no error text is set.
        if (PrintSettings.isCashReceiptPrint() && result.getError() == null) {
            App.getInstance().addPendingReceipt(result.getId());
        }
        if (PrintSettings.isTicketWithLinkPrint() && result.getError() == null) {
            new PrintReceiptTask(result.getId()).start();
        }
        // A failure without error text shows a timed "not registered" snackbar, and one with error
        // text shows an indefinite snackbar carrying that text.
        if (!result.isSuccess()) {
            if (result.getError() == null) {
                SnackbarUtils.showTimedSnackbar(this, getResources().getString(StringIds2.kkm_receipt_not_registered));
            } else {
                SnackbarUtils.showIndefiniteSnackbar(this, "Ошибка: " + result.getError());
            }
        }
        // When the setting is on, the QR dialog is shown for any result with an id, failed
        // registrations included.
        if (PrintSettings.isQrOutputShown()) {
            FragmentManager fm = getSupportFragmentManager();
            ReceiptQrDialog form = ReceiptQrDialog.newInstance(result.getId());
            form.show(fm, ReceiptQrDialog.class.getName());
        }
    }
}
