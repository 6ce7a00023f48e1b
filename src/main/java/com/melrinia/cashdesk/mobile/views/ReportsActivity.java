/*
 * Runs the reports screen. It puts throttled buttons into the drawer layout, and most of them ask
 * for confirmation before starting a kkt task asynchronously, while startSettlement starts card
 * terminal settlement. Results come back two ways: terminal activities answer through
 * onActivityResult, keyed by request code, and task outcomes arrive as sticky EventBus events in
 * onReportResult, which removes each event after handling it. slipText is shared between the two
 * paths: a successful BLUE_PAD_50 reconciliation stores its slip and sends it through
 * SendListTask, and if that send reports failure, onReportResult prints the same text locally.
 */
package com.melrinia.cashdesk.mobile.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.database2.CardPaySystemTable;
import app.logging.ServerLogger;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.task.KktTask;
import app.task.PrintXReportTask;
import app.task.SendListTask;
import app.task.ShiftCloseTask;
import app.task.ShiftOpenTask;
import app.task.VoidKktTask;
import app.util.AlertDialogs;
import app.util.Logger;
import app.util.RxUtils;
import app.util.SnackbarUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.SberbankConnectionType;
import com.melrinia.cashdesk.mobile.models.SberbankSettings;
import com.melrinia.cashdesk.mobile.models.ElnoDexDriver;
import com.melrinia.cashdesk.mobile.models.ElnoDexSettings;
import com.melrinia.cashdesk.mobile.views.cp.AzurPOSActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneAlphaActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneGpbActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneRncbActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneVtbActivity;
import com.melrinia.cashdesk.mobile.views.cp.IBankSbpActivity;
import com.melrinia.cashdesk.mobile.views.cp.IBoxActivity;
import com.melrinia.cashdesk.mobile.views.cp.IngenicoAarActivity;
import com.melrinia.cashdesk.mobile.views.cp.GaltatraRpcPaymentActivity;
import com.melrinia.cashdesk.mobile.views.cp.MercuriusActivity;
import com.melrinia.cashdesk.mobile.views.cp.RaiffeisenActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankRetailUposActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankSbpActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankTransportUposActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankUposActivity;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneConnectionType;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneSettings;
import com.melrinia.cashdesk.mobile.views.cp.sky_tech.MultiposActivity;
import com.melrinia.cashdesk.mobile.views.cp.sky_tech.SmartSkyActivity;

import io.reactivex.functions.Consumer;

import print.jobs.TextPrintTask;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportsActivity extends AbstractActivityWithDrawer {
    // Константы
    private static final int DEFAULT_REPORT_REQUEST_CODE = 1;

    /**
     * Request code used only for the BLUE_PAD_50 reconciliation request in startSettlement; every
     * other terminal activity uses DEFAULT_REPORT_REQUEST_CODE, so onActivityResult can tell the
     * two result shapes apart.
     */
    private static final int BLUE_PAD_50_REPORT_REQUEST_CODE = 1200;

    /**
     * Response code that the BLUE_PAD_50 branch treats as success; the check calls equals on this
     * constant, so a null code falls into the error branch.
     */
    private static final String OPERATION_SUCCESS_RC = "000";

    private ServerLogger logger = ServerLogger.instance;

    // Поля
    private View cardButton;

    private LinearLayout kktReportButton;

    /**
     * Slip of the last successful BLUE_PAD_50 reconciliation, held so onReportResult can print it
     * when SendListTask reports failure; it is not saved in the instance state.
     */
    private String slipText;

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.REPORTS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Terminal activities started with DEFAULT_REPORT_REQUEST_CODE report success as RESULT_OK
        // with a SETTLEMENT_MESSAGE extra, shown until dismissed; any other result code for this
        // request skips the next check and reaches the base class.
        if (resultCode == RESULT_OK && requestCode == DEFAULT_REPORT_REQUEST_CODE) {
            SnackbarUtils.showIndefiniteSnackbar(ReportsActivity.this, data.getStringExtra("SETTLEMENT_MESSAGE"));
            return;
        } else if (requestCode == BLUE_PAD_50_REPORT_REQUEST_CODE) {
            // rc stays null when nothing or no extras came back, and that leads to the error
            // branch below.
            String rc = (data != null && data.getExtras() != null) ? data.getStringExtra("transaction_response_code") : null;

            if (OPERATION_SUCCESS_RC.equals(rc)) {
                // Shows the terminal totals, bank totals and their difference, taken from the
                // result extras.
                AlertDialogs.showTitledMessage(this, "Операция выполнена", "Код ответа: " + rc + "\nСумма итогов терминала: " + data.getStringExtra("reconciliation_summary_local") + "\nСумма итогов банка: " + data.getStringExtra("reconciliation_summary_bank") + "\nСумма Расхождения: " + data.getStringExtra("reconciliation_summary_difference") + "\n", null);

                slipText = data.getStringExtra("slip");

                // Sends the slip split into lines; the outcome arrives later as
                // SendListTask.FlagResult in onReportResult, which relies on slipText still
                // holding this slip.
                new SendListTask(Arrays.asList(slipText.split("\n"))).runAsync();

                logger.log("BluePad-50 transaction_response_code << " + rc + "\n" + slipText);
            } else {
                // In the error branch every extra read is guarded, so a missing intent shows and
                // logs null for the description.
                AlertDialogs.showTitledMessage(this, "Операция выполнена", "Код ответа: " + rc + "\nОписание ошибки: " + ((data != null && data.getExtras() != null) ? data.getExtras().get("error_description") : null), null);

                logger.log("BluePad-50 transaction_response_code << " + rc + ": " + ((data != null && data.getExtras() != null) ? data.getStringExtra("error_description") : null));
            }
        } else {
            // Request codes not started by this screen go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_container_drawer);

        setupDrawer(setupToolbar(getString(StringIds.screenReports)), savedInstanceState);

        // The reports layout is inflated into the contentLayout container of the drawer layout set
        // just above, so setContentView must come first.
        getLayoutInflater().inflate(LayoutIds.activity_reports, (ViewGroup) findViewById(ViewIds.contentLayout));

        cardButton = findViewById(ViewIds.shiftCardPaidButton);
        kktReportButton = (LinearLayout) findViewById(ViewIds.layout_report_kkt);

        // Card pay systems are looked up by the organization of the current trade object.
        List<CardPaySystem> cardPaySystems = new CardPaySystemTable().findByOrganization(App.getInstance().getCurrentTradeObject().getOrganizationId());

        // The card button is made visible only when at least one card pay system exists;
        // onReportResult uses that visibility to decide whether to start the card report by
        // itself.
        if (cardPaySystems != null && cardPaySystems.size() > 0) {
            cardButton.setVisibility(View.VISIBLE);

            // Only the first card pay system found is used for settlement.
            final CardPaySystem cardPaySystem = cardPaySystems.get(0);

            // clicksThrottled keeps quick repeated taps from opening several confirmations, and
            // each subscription is registered with addDisposable.
            addDisposable(RxUtils.clicksThrottled(cardButton).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    AlertDialogs.showConfirm(ReportsActivity.this, StringIds.containsCardPaymentsWantToGenerateReport, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSettlement(ReportsActivity.this, cardPaySystem);
                        }
                    });
                }
            }));
        }

        // Prints the X report asynchronously after the user confirms.
        addDisposable(RxUtils.clicksThrottled(findViewById(ViewIds.shiftXReportButton)).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) {
                AlertDialogs.showConfirm(ReportsActivity.this, StringIds.confirmPrintXReport, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PrintXReportTask().runAsync();
                    }
                });
            }
        }));

        // Opens the kkt operations report screen directly, without confirmation.
        addDisposable(RxUtils.clicksThrottled(kktReportButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                startActivity(new Intent(ReportsActivity.this, KktOperationsReportActivity.class));
            }
        }));

        // Runs VoidKktTask after confirmation with the deleteAllItemsOfThisCheck message.
        addDisposable(RxUtils.clicksThrottled(findViewById(ViewIds.shiftCancelCheck)).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                AlertDialogs.showConfirm(ReportsActivity.this, StringIds.deleteAllItemsOfThisCheck, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new VoidKktTask().runAsync();
                    }
                });
            }
        }));

        addDisposable(RxUtils.clicksThrottled(findViewById(ViewIds.shiftClose)).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) {
                AlertDialogs.showConfirm(ReportsActivity.this, StringIds.confirmCloseShift, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ShiftOpenTask().runAsync();
                    }
                });
            }
        }));

        addDisposable(RxUtils.clicksThrottled(findViewById(ViewIds.shiftOpen)).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) {
                AlertDialogs.showConfirm(ReportsActivity.this, StringIds.openNextShift, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ShiftCloseTask().runAsync();
                    }
                });
            }
        }));
    }

    /**
     * Starts the card pay system's settlement from the given screen (Reports, or a row of the card
     * pay system list): the terminal activity chosen by type and settings, or the BluePad-50
     * reconciliation request. Their results come back to that screen.
     */
    public static void startSettlement(Activity activity, CardPaySystem cardPaySystem) {
        // intent stays null for a type not listed below, or for a listed type whose connection or
        // driver setting matches no branch; both cases end in the unsupported-terminal snackbar.
        Intent intent = null;

        if (cardPaySystem.getType() == CardPaySystemType.IBOX_PRO) {
            intent = new Intent(activity, IBoxActivity.class);
        } else if (cardPaySystem.getType() == CardPaySystemType.SBERBANK) {
            // The settings JSON is parsed only to pick the activity by connection type; only the
            // SBP variant also receives the raw settings string.
            SberbankSettings sberbankSettings = SberbankSettings.fromJson(cardPaySystem.getSettings());

            if (sberbankSettings.getConnectionType() == SberbankConnectionType.AIDL) {
                intent = new Intent(activity, SberbankTransportUposActivity.class);
            } else if (sberbankSettings.getConnectionType() == SberbankConnectionType.UPOS) {
                intent = new Intent(activity, SberbankUposActivity.class);
            } else if (sberbankSettings.getConnectionType() == SberbankConnectionType.AIDL_RETAIL) {
                intent = new Intent(activity, SberbankRetailUposActivity.class);
            } else if (sberbankSettings.getConnectionType() == SberbankConnectionType.SBP) {
                intent = new Intent(activity, SberbankSbpActivity.class);
                intent.putExtra("settings", cardPaySystem.getSettings());
            }
        } else if (cardPaySystem.getType() == CardPaySystemType.MERCURIUS) {
            intent = new Intent(activity, MercuriusActivity.class);
            intent.putExtra("settings", cardPaySystem.getSettings());
        } else if (cardPaySystem.getType() == CardPaySystemType.SKY_TECH) {
            // The driver in the settings picks the activity; only MULTIPOS gets the raw settings.
            ElnoDexSettings elnoDexSettings = ElnoDexSettings.fromJson(cardPaySystem.getSettings());

            if (elnoDexSettings.getDriver() == ElnoDexDriver.SMART_SKY) {
                intent = new Intent(activity, SmartSkyActivity.class);
            } else if (elnoDexSettings.getDriver() == ElnoDexDriver.MULTIPOS) {
                intent = new Intent(activity, MultiposActivity.class);
                intent.putExtra("settings", cardPaySystem.getSettings());
            }
        } else if (cardPaySystem.getType() == CardPaySystemType.DATAPHONE) {
            // The connection type parsed from the settings selects the activity; BLUE_PAD_50
            // leaves this method by its own path.
            DataphoneSettings dataphoneSettings = DataphoneSettings.parse(cardPaySystem.getSettings());

            if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL) {
                intent = new Intent(activity, DataphoneRncbActivity.class);
            } else if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL_VTB) {
                intent = new Intent(activity, DataphoneVtbActivity.class);
            }
            else
            if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL_ALPHA) {
                intent = new Intent(activity, DataphoneAlphaActivity.class);
            } else if (dataphoneSettings.getType() == DataphoneConnectionType.AIDL_GPB) {
                intent = new Intent(activity, DataphoneGpbActivity.class);
            } else if (dataphoneSettings.getType() == DataphoneConnectionType.BLUE_PAD_50) {
                // An implicit intent chosen by action alone; it gets none of the settlement or id
                // extras added below, and its result comes back to the calling activity under
                // BLUE_PAD_50_REPORT_REQUEST_CODE.
                Intent i = new Intent();

                i.setAction("com.sccp.gpb.emv.RECONCILIATION");

                // Отправляем Intent в контекст активити
                activity.startActivityForResult(i, BLUE_PAD_50_REPORT_REQUEST_CODE);

                return;
            }
        } else if (cardPaySystem.getType() == CardPaySystemType.AZUR) {
            intent = new Intent(activity, AzurPOSActivity.class);
            intent.putExtra("settings", cardPaySystem.getSettings());
        } else if (cardPaySystem.getType() == CardPaySystemType.INGENICO) {
            intent = new Intent(activity, IngenicoAarActivity.class);
        } else if (cardPaySystem.getType() == CardPaySystemType.RAIFFEISEN) {
            intent = new Intent(activity, RaiffeisenActivity.class);
            intent.putExtra("settings", cardPaySystem.getSettings());
        } else if (cardPaySystem.getType() == CardPaySystemType.IBANK_SBP) {
            intent = new Intent(activity, IBankSbpActivity.class);
            intent.putExtra("settings", cardPaySystem.getSettings());
        } else if (cardPaySystem.getType() == CardPaySystemType.GALTATRA) {
            intent = new Intent(activity, GaltatraRpcPaymentActivity.class);
            intent.putExtra("settings", cardPaySystem.getSettings());
        }

        // Reached when no branch produced an intent.
        if (intent == null) {
            SnackbarUtils.showIndefiniteSnackbar(activity, "Терминал не поддерживается");
            return;
        }
        // Every terminal activity started from here receives the settlement flag and the card pay
        // system id as a string.
        intent.putExtra("settlement", true);
        intent.putExtra("id", String.valueOf(cardPaySystem.getId()));

        // The result goes to the calling activity; in this screen it lands in the
        // DEFAULT_REPORT_REQUEST_CODE branch of onActivityResult.
        activity.startActivityForResult(intent, DEFAULT_REPORT_REQUEST_CODE);
    }

    /**
     * Sticky delivery on the main thread hands over a result posted while the screen was not
     * subscribed as soon as it subscribes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onReportResult(KktTask.TaskResult result) {
        if (result.getValue() instanceof ShiftCloseTask.ShiftCloseDone) {
            // After a shift closes, the card report flow starts by itself, including its
            // confirmation dialog, but only when a card pay system exists.
            if (cardButton.getVisibility() == View.VISIBLE) {
                cardButton.callOnClick();
            }
        } else if (result.getValue() instanceof SendListTask.FlagResult) {
            // check flag result
            SendListTask.FlagResult flag = (SendListTask.FlagResult) result.getValue();

            // Fallback for a failed slip send: the stored slip is printed by calling
            // doInBackground directly on this thread, and any exception is only logged.
            if (!flag.isSuccess()) {
                try {
                    new TextPrintTask(slipText).doInBackground();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                }
            }
        }

        // Removing the sticky event keeps it from being delivered again on the next subscription.
        EventBus.getDefault().removeStickyEvent(result);

        // The completion snackbar appears for every TaskResult, including value types neither
        // branch matched.
        SnackbarUtils.showShortSnackbar(this, getString(StringIds.operationCompleted));
    }
}
