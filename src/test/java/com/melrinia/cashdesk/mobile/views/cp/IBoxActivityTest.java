/*
 * Exercises IBoxActivity with three reader types, each configured through IboxProSettings saved as
 * the desk's IBOX_PRO card pay system. setUp clears the process-wide PaymentController and
 * PaymentServiceImpl instances, signs in against a BackendServer, and starts a TtkTerminalServer
 * and an IboxApiServer built over it, both holding the same login and key. It also points the iBox
 * dispatch preference at the API server and stores a TTK reader at the terminal's loopback port. A
 * test can replace that configuration by calling store again before it opens the activity. Results
 * are checked through the activity result, the terminal's batch and settlement count, or the API
 * server's transactions.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import app.database2.CardPaySystemTable;
import app.payment2.PaymentServiceImpl;
import app.resources.ViewIds;

import backend.BackendServer;

import com.galvevik.sdk.PaymentController;
import com.gardazo.xpos.QPOSService;
import com.tap2go.softpos.SoftPosApp;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.IboxProSettings;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.CpsListActivity;

import iboxserver.IboxApiServer;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import ttkserver.TtkTerminalServer;

/**
 * The iBox screen started with the extras the payment screens give: a TTK terminal (the TCP
 * stand-in on loopback), the P17 reader (the reader SDK stand-in) and SoftPOS (the stand-in of the
 * app it starts), each registered with the iBox API (the HTTP stand-in, reached through the
 * dispatcher setting).
 */
@RunWith(RobolectricTestRunner.class)
public class IBoxActivityTest {

    /**
     * The terminal account, the API account and the stored settings all share this login.
     */
    private static final String LOGIN = "kassa@example.ru";

    private TtkTerminalServer terminal;
    private IboxApiServer ibox;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The SDK's controller and SoftPOS service are process-wide and hold the previous test's
        // application.
        ReflectionHelpers.setStaticField(PaymentController.class, "instance", null);
        ReflectionHelpers.setStaticField(PaymentServiceImpl.class, "instance", null);
        backend = Desk.signIn();
        terminal = TtkTerminalServer.start();
        terminal.setAccount(LOGIN, "k3y");
        // The API server receives the terminal, which links the two servers.
        ibox = IboxApiServer.start(terminal);
        ibox.addAccount(LOGIN, "k3y");
        // The activity reaches the iBox API through this dispatch URL preference.
        PreferenceAccessor.setString(StringPref.IBOX_DISPATCH_URL, ibox.getDispatchUrl());
        // For a TTK reader the device string is host:port, here the terminal's loopback port.
        store(PaymentController.ReaderType.TTK, "127.0.0.1:" + terminal.getPort());
    }

    /**
     * deleteAll runs first, so the desk holds just the one card pay system saved here. The form of
     * the device string depends on the reader type: host:port for TTK and a colon-separated
     * address for P17.
     */
    private static void store(PaymentController.ReaderType readerType, String device) {
        new CardPaySystemTable().deleteAll();
        IboxProSettings settings = new IboxProSettings();
        settings.setLogin(LOGIN);
        settings.setPassword("k3y");
        settings.setCompanyName("ООО «Городской транспорт»");
        settings.setReaderType(readerType);
        settings.setDevice(device);
        Desk.cardPaySystem(CardPaySystemType.IBOX_PRO, settings.toJson());
    }

    @After
    public void tearDown() throws Exception {
        // The API server stops before the terminal it was built over, and both stop before the app
        // state is reset.
        ibox.stop();
        terminal.stop();
        AppTestSupport.reset();
    }

    /**
     * Settlement runs pass a null amount; a purchase leaves the settlement extra absent.
     */
    private Activity open(BigDecimal amount, boolean settlement) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IBoxActivity.class);
        intent.putExtra("id", "7");
        intent.putExtra("amount", amount);
        if (settlement) intent.putExtra("settlement", true);
        return Robolectric.buildActivity(IBoxActivity.class, intent).setup().get();
    }

    private static String log(Activity activity) {
        return ((TextView) activity.findViewById(ViewIds.logText)).getText().toString();
    }

    @Test
    public void declinedOnTerminalShowsTheReasonAndRetryPaysAgain() throws Exception {
        // A balance of 1000 cannot cover 150.50, so the terminal declines with TTK_FAILED and
        // "Недостаточно средств" (insufficient funds), and no transaction reaches the API.
        terminal.setCardBalance(1000);
        Activity activity = open(new BigDecimal("150.50"), false);

        // The start button is the one that reappears as the retry after a failure.
        View retry = activity.findViewById(ViewIds.startButton);
        // The log in the wait's message is read once, when the call starts, so a timeout message
        // shows the log as it was at that moment.
        UiWait.until("the retry button, log: " + log(activity), () -> retry.getVisibility() == View.VISIBLE);
        assertTrue(log(activity), log(activity).contains("TTK_FAILED: Недостаточно средств"));
        assertTrue(ibox.getTransactions().isEmpty());

        // With a balance of 20000 the retry is approved.
        terminal.setCardBalance(20000);
        // The failure shows the button and releases the terminal in the background; a cashier taps
        // only after that release, which would otherwise stop the retry's reader.
        UiWait.settle();
        retry.performClick();
        UiWait.until("the payment to finish, log: " + log(activity), activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void settlementClosesTheTerminalBatch() throws Exception {
        Activity purchase = open(new BigDecimal("10.00"), false);
        // The wait also requires the controller to report no payment in progress, so the
        // settlement that follows does not start while the purchase still holds the reader.
        UiWait.until("the purchase", () -> purchase.isFinishing() && !PaymentController.getInstance().isPaymentInProgress());
        assertEquals(1, terminal.getBatch().size());

        // The settlement opens with no amount. Success is the log text "Сверка итогов завершена
        // успешно" (reconciliation completed successfully), after which the terminal counts one
        // settlement and its batch is empty.
        Activity activity = open(null, true);
        UiWait.until("the settlement, log: " + log(activity), () -> log(activity).contains("Сверка итогов завершена успешно"));
        assertEquals(1, terminal.getSettlements());
        assertTrue(terminal.getBatch().isEmpty());
    }

    @Test
    public void swipedCardOnP17ReaderPaidThroughIbox() throws Exception {
        // This switches the saved configuration to a P17 reader at the given address before the
        // activity opens.
        store(PaymentController.ReaderType.P17, "00:11:22:33:44:55");
        Activity activity = open(new BigDecimal("75.00"), false);
        // The test waits for "Ожидание карты" (waiting for card) in the log before swiping, so the
        // reader is listening when the card arrives.
        UiWait.until("the reader waiting for a card, log: " + log(activity), () -> log(activity).contains("Ожидание карты"));

        QPOSService.swipeCard("2200000000000004");

        UiWait.until("the payment to finish, log: " + log(activity), activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String slip = shadowOf(activity).getResultIntent().getStringExtra("slip");
        // The slip shows the amount with a comma decimal, the card number masked to its first four
        // and last four digits, and 800001.
        assertTrue(slip, slip.contains("75,00") && slip.contains("2200****0004") && slip.contains("800001"));
    }

    @Test
    public void softPosSetUpOnTheSettingsScreenPaysByTheAppItStarts() throws Exception {
        // The settings screen reports the terminal to the backend, and offers Tap2Go with NFC on.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Turning on the NFC feature and the adapter makes the settings screen offer Tap2Go. The
        // test picks it on the IBOX_PRO row, saves, and waits until the backend holds exactly one
        // card terminal.
        packages.setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), CpsListActivity.class));
        UiWait.tapListRow(list, CardPaySystemType.IBOX_PRO.name);
        Desk.pick(list, resources.R.id.ibox_reader_type_input, "Tap2Go");
        Thread.sleep(450);
        list.findViewById(resources.R.id.save_button).performClick();
        UiWait.until("the terminal saved", () -> backend.getCardTerminals().size() == 1);
        // The backend is stopped once the terminal is saved; the payment below goes through the
        // API server and the SoftPOS app.
        backend.stop();
        // SoftPOS's payment activity is registered with an intent filter for the acceptpayment
        // action and the DEFAULT category, which implicit startActivity intents need in order to
        // resolve.
        ComponentName app = new ComponentName(SoftPosApp.PACKAGE, SoftPosApp.PACKAGE + ".PaymentActivity");
        packages.addActivityIfNotPresent(app);
        IntentFilter payment = new IntentFilter(SoftPosApp.PACKAGE + ".acceptpayment");
        payment.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(app, payment);
        Activity activity = open(new BigDecimal("42.00"), false);

        // nextStarted returns the intent the activity launched. SoftPosApp, built over the API
        // server, taps the card on it and reports the outcome back to the activity.
        Intent started = UiWait.nextStarted();
        new SoftPosApp(ibox, "4321").tap(activity, started, "2200000000000004");

        UiWait.until("the payment to finish, log: " + log(activity), activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The activity's transactionId equals the ID field of the API server's transaction 800001.
        assertEquals(ibox.getTransactions().get("800001").getString("ID"), shadowOf(activity).getResultIntent().getStringExtra("transactionId"));
    }
}
