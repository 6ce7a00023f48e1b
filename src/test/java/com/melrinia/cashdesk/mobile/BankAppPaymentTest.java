/*
 * Drives card payments and settlements through the real sale, payment, reports and card-system
 * screens. The bank apps are services registered for bindService on the Robolectric application.
 * setUp opens the desk on the route group, stores an ATOL USB register and binds the UPOS client
 * and transport UPOS services. It also binds one payment-core service under four actions. Each
 * test picks a card pay system with useSberbank or useDataphone, then pays through payByCard and
 * receiptOf or settles through settle. The fields carry screens and intents between these helpers,
 * so payByCard must run before receiptOf, and settle before a result is handed to reports.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import app.database2.CardPaySystemTable;
import app.database2.ReceiptDao;
import app.resources.ViewIds;

import backend.BackendServer;

import com.dataphone.paylibservice.PaymentCoreService;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.views.CpsListActivity;
import com.melrinia.cashdesk.mobile.views.ReportsActivity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import rncb.RncbPaymentService;

import ru.melrano.transportupos.aidl.TransportUposAidlService;
import ru.melrano.uposdroidclient.aidl.UposClientAidlService;

/**
 * Card payments of a ticket sale and settlements from Reports through the bank apps the card
 * screens bind: Sberbank's UPOS client (UPOS and retail forms) and transport UPOS, and the
 * Dataphone payment cores of RNCB, VTB, GPB and Alfa-Bank. The register is an ATOL one, which
 * prints what the UPOS client hands over. The route's two fares make 70.00. Last, the RNCB core's
 * settings screen updates the core's settings and signs the merchant in.
 */
@RunWith(RobolectricTestRunner.class)
public class BankAppPaymentTest {

    /**
     * The UPOS client's package. The bound action and the service's component name are both built
     * from it.
     */
    private static final String UPOS = "ru.melrano.uposdroidclient";
    private static final String TRANSPORT = "ru.melrano.transportupos";

    private BackendServer backend;
    private UposClientAidlService upos;
    private TransportUposAidlService transport;
    private PaymentCoreService dataphone;
    private Activity ticket;
    private Intent paymentIntent;
    private Activity reports;
    private Intent settlementIntent;

    @Before
    public void setUp() throws Exception {
        // The backend is kept so that receiptOf can read the receipts it received.
        backend = Desk.open(Desk.ROUTE_GROUP_ID);
        Desk.kkt("atol-1", KktType.ATOL, Desk.ATOL_USB);
        upos = Robolectric.setupService(UposClientAidlService.class);
        ComponentName uposService = new ComponentName(UPOS, UPOS + ".aidl.UposClientAidlService");
        // onBind(null) gives the service's binder. The shadow hands it back for a bindService call
        // with an intent matching this one, so the action and component must match what the
        // payment screen builds.
        bind(new Intent(UPOS + ".UposClientAidlInterface").setComponent(uposService), uposService, upos.onBind(null));
        transport = Robolectric.setupService(TransportUposAidlService.class);
        ComponentName transportService = new ComponentName(TRANSPORT, TRANSPORT + ".aidl.TransportUposAidlService");
        bind(new Intent(TRANSPORT + ".TransportUposAidlInterface").setComponent(transportService), transportService,
                transport.onBind(null));
        // One PaymentCoreService instance answers all four cores, so dataphone.getBatch() collects
        // every core's payments.
        dataphone = Robolectric.setupService(PaymentCoreService.class);
        // The four payment cores answer from one stand-in, each under the action and package its client binds.
        bindCore("com.dataphone.com.dataphone.paylibservice.aidl.rncb.IPaymentService", "com.dataphone.com.dataphone.paylibservice.rncb");
        bindCore("com.dataphone.com.dataphone.paylibservice.aidl.vtb.IPaymentService", "com.dataphone.com.dataphone.paylibservice.vtb");
        bindCore("com.dataphone.paylibservice.aidl.gpb.IPaymentService", "com.dataphone.paylibservice");
        bindCore("com.dataphone.paylibservice.aidl.alphabank.IPaymentService", "com.dataphone.paylibservice.alphabank");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Registers the component and binder that a bindService call with a matching intent receives
     * on the Robolectric application.
     */
    private static void bind(Intent intent, ComponentName service, IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, service, binder);
    }

    /**
     * A core's intent carries an action and a package but no component. onBind gets that same
     * intent, so the binder can vary by intent; the settings test's onBind with an "rncb" intent
     * relies on this.
     */
    private void bindCore(String action, String packageName) {
        Intent intent = new Intent(action).setPackage(packageName);
        bind(intent, new ComponentName(packageName, "PaymentService"), dataphone.onBind(intent));
    }

    /**
     * The stored settings hold only the connection type, for example {"connectionType":"UPOS"}.
     */
    private static void useSberbank(String connectionType) {
        Desk.cardPaySystem(CardPaySystemType.SBERBANK, "{\"connectionType\":\"" + connectionType + "\"}");
    }

    /**
     * The stored settings hold only the core type, for example {"type":"AIDL"}.
     */
    private static void useDataphone(String type) {
        Desk.cardPaySystem(CardPaySystemType.DATAPHONE, "{\"type\":\"" + type + "\"}");
    }

    /**
     * The same "Fptr" log read as in the ATOL tests: the register's printed lines in order.
     */
    private static List<String> printed() {
        return ShadowLog.getLogsForTag("Fptr").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Sells both fares by card: the sale screen starts the payment screen, which is returned. */
    private Activity payByCard() throws Exception {
        // Both of the route's fares are tapped, 70.00 together, and then the card button.
        // Robolectric records the started activity without running it, so its intent is taken from
        // the shadow and started through Screens.start.
        ticket = Desk.openTicketScreen();
        Desk.tapFare(ticket, 0);
        Desk.tapFare(ticket, 1);
        ticket.findViewById(ViewIds.cardButton).performClick();
        UiWait.settle();
        // Kept so receiptOf can pass the same request intent to receiveResult.
        paymentIntent = shadowOf(ticket).getNextStartedActivityForResult().intent;
        return Screens.start(paymentIntent);
    }

    /** Waits for the payment screen to close and hands its result to the sale screen. */
    private Receipt receiptOf(Activity payment) throws Exception {
        // The sale screen does not get the payment's result by itself. receiveResult feeds it the
        // finished screen's result code and intent, and only then is the receipt closed and sent.
        UiWait.until("the payment to end", payment::isFinishing);
        shadowOf(ticket).receiveResult(paymentIntent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        // The slip is compared with the first receipt the backend received, so each test's first
        // sale must go through this helper.
        Receipt receipt = Desk.syncedReceipt();
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertEquals(new BigDecimal("70.00"), receipt.getCardAmount());
        // The receipt's provider must equal the type of the card pay system stored for the test.
        assertEquals(new CardPaySystemTable().findFirst().getType(), receipt.getCardReaderProvider());
        assertEquals(receipt.getSlip(), backend.getReceipts().get(0).getAsJsonObject("receipt").get("slip").getAsString());
        return receipt;
    }

    /** Runs the card settlement of the Reports screen; returns the terminal screen it started. */
    private Activity settle() throws Exception {
        // Reports is started fresh. The settlement item is tapped by its text, and the
        // confirmation dialog is accepted by its message.
        reports = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        Desk.tap(reports, "Сверка итогов по картам");
        Desk.confirm("Выполнить сверку итогов по банковским картам?");
        settlementIntent = shadowOf(reports).getNextStartedActivityForResult().intent;
        // The started intent must carry settlement=true, which tells the terminal screen to settle
        // rather than pay.
        assertTrue(settlementIntent.getBooleanExtra("settlement", false));
        return Screens.start(settlementIntent);
    }

    @Test
    public void uposPaymentPrintsTheSlipOnTheKktAndKeepsIt() throws Exception {
        useSberbank("UPOS");
        Receipt receipt = receiptOf(payByCard());

        // The amount is in kopecks: 70.00 × 100 = 7000.
        assertTrue(receipt.getSlip(), receipt.getSlip().startsWith("ОПЛАТА\nСУММА (коп.): 7000 643\nКАРТА: ****"));
        // The same amount line appearing in the "Fptr" log shows that the ATOL register printed
        // the slip the UPOS client handed over.
        assertTrue(printed().toString(), printed().contains("СУММА (коп.): 7000 643"));
        // The UPOS batch holds exactly this one payment of 7000.
        assertEquals(Collections.singletonList(7000L), upos.getBatch());
    }

    @Test
    public void uposDeclineShowsTheReasonAndRegistersNothing() throws Exception {
        useSberbank("UPOS");
        // A balance of 5000 is below the sale's 7000, so the payment is declined.
        upos.setCardBalance(5000);
        Activity payment = payByCard();

        // After a decline the screen stays open and shows its start button again for a retry, and
        // no receipt is stored.
        View retry = payment.findViewById(ViewIds.start_button);
        UiWait.until("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        assertTrue(UiWait.shows(payment, "51: Отказ: недостаточно средств"));
        assertFalse(payment.isFinishing());
        assertTrue(new ReceiptDao().findAll().isEmpty());
    }

    @Test
    public void retailPaymentReturnsTheSlipAndCard() throws Exception {
        useSberbank("AIDL_RETAIL");
        Receipt receipt = receiptOf(payByCard());

        assertTrue(receipt.getSlip(), receipt.getSlip().startsWith("ОПЛАТА\nСУММА (коп.): 7000 643\nКАРТА: ****"));
        // The retail form's slip contains the card transaction id stored on the receipt.
        assertTrue(receipt.getSlip(), receipt.getSlip().contains(receipt.getCardTransactionId()));
    }

    @Test
    public void transportPaymentReturnsTheSlip() throws Exception {
        useSberbank("AIDL");
        Receipt receipt = receiptOf(payByCard());

        // The transport slip begins with the line "Автобус А 123 ВС 77", and its amount line ends
        // at the 7000.
        assertTrue(receipt.getSlip(), receipt.getSlip().startsWith("Автобус А 123 ВС 77\nОПЛАТА\nСУММА (коп.): 7000\n"));
        assertEquals(Collections.singletonList(7000L), transport.getBatch());
    }

    /** Each Dataphone core's payment gives the same slip, built by its screen from the core's answer. */
    private void dataphonePayment(String type) throws Exception {
        useDataphone(type);
        Receipt receipt = receiptOf(payByCard());

        assertTrue(receipt.getSlip(), receipt.getSlip().startsWith("MASKED NUMBER: ************"));
        assertTrue(receipt.getSlip(), receipt.getSlip().contains("\nAMOUNT: 70.00\n"));
        // The reference number is the transaction id's part before the first "/"; for example,
        // "12345/6" gives "12345".
        assertTrue(receipt.getCardTransactionId(), receipt.getSlip().contains(
                "REFERENCE NUMBER: " + receipt.getCardTransactionId().split("/")[0] + "\n"));
        assertEquals(Collections.singletonList(7000L), dataphone.getBatch());
    }

    @Test
    public void rncbPayment() throws Exception {
        dataphonePayment("AIDL");
    }

    @Test
    public void vtbPayment() throws Exception {
        dataphonePayment("AIDL_VTB");
    }

    @Test
    public void gpbPayment() throws Exception {
        dataphonePayment("AIDL_GPB");
    }

    @Test
    public void alphaPayment() throws Exception {
        dataphonePayment("AIDL_ALPHA");
    }

    @Test
    public void uposSettlementPrintsTheTotalsOnTheKkt() throws Exception {
        useSberbank("UPOS");
        receiptOf(payByCard());
        // Lines printed so far are counted, so the second sale's slip is looked for only among
        // lines printed after this point.
        int afterFirstSale = printed().size();
        // The second payment's result is never handed back to the sale screen; only its slip print
        // is checked.
        UiWait.until("the second payment to end", payByCard()::isFinishing);
        assertTrue(printed().toString(), printed().subList(afterFirstSale, printed().size()).contains("СУММА (коп.): 7000 643"));

        // The settlement prints its totals on the register, and "ОПЛАТ: 2" counts both payments in
        // the batch.
        UiWait.until("the settlement to end", settle()::isFinishing);
        UiWait.until("the totals printed", () -> printed().contains("ИТОГИ СОВПАЛИ"));
        assertTrue(printed().toString(), printed().contains("ОПЛАТ: 2"));
    }

    @Test
    public void retailSettlementPrintsTheTotalsOnThePrinter() throws Exception {
        // Desk.usePrinter("2") is passed as given, and the totals are then read from
        // Desk.printed(). No sale is made, so the count is 0.
        Desk.usePrinter("2");
        useSberbank("AIDL_RETAIL");

        UiWait.until("the settlement to end", settle()::isFinishing);
        UiWait.until("the totals printed", () -> Desk.printed().contains("ИТОГИ СОВПАЛИ"));
        assertTrue(Desk.printed(), Desk.printed().contains("ОПЛАТ: 0"));
    }

    @Test
    public void transportSettlementClosesTheBatch() throws Exception {
        useSberbank("AIDL");
        receiptOf(payByCard());

        UiWait.until("the settlement to end", settle()::isFinishing);
        // Settling empties transport's batch, which held the one payment.
        assertTrue(transport.getBatch().isEmpty());
    }

    @Test
    public void transportSettlementFailureIsShownOnReports() throws Exception {
        useSberbank("AIDL");
        // With the host unreachable the settlement fails. The terminal's result is handed to
        // Reports by hand, which then shows the error.
        transport.setHostReachable(false);

        Activity terminal = settle();
        UiWait.until("the settlement to end", terminal::isFinishing);
        shadowOf(reports).receiveResult(settlementIntent, shadowOf(terminal).getResultCode(), shadowOf(terminal).getResultIntent());
        UiWait.until("the error on Reports", () -> UiWait.shows(reports, "Ошибка сверки итогов"));
    }

    @Test
    public void rncbSettlementTakesTheReport() throws Exception {
        useDataphone("AIDL");

        Activity terminal = settle();
        // The core's screen shows its success text and then closes, and the test waits for both in
        // that order.
        UiWait.until("the report taken", () -> UiWait.shows(terminal, "Сверка итогов успешно завершена"));
        UiWait.until("the settlement screen to close", terminal::isFinishing);
    }

    @Test
    public void vtbGpbAndAlphaSettlementsAreDone() throws Exception {
        for (String type : new String[] {"AIDL_VTB", "AIDL_GPB", "AIDL_ALPHA"}) {
            // The table is cleared each round, so the single stored card pay system is the core
            // type under test, and the same Reports flow runs for each type.
            new CardPaySystemTable().deleteAll();
            useDataphone(type);
            Activity terminal = settle();
            UiWait.until(type + " settled", () -> UiWait.shows(terminal, "Сверка итогов выполнена"));
        }
    }

    @Test
    public void rncbCoreSettingsUpdatedAndMerchantSignedIn() throws Exception {
        // The settings give login 0042 and token 7. After connect and login the core must report
        // them as filial and kassa.
        Desk.cardPaySystem(CardPaySystemType.DATAPHONE, "{\"type\":\"AIDL\",\"login\":\"0042\",\"token\":\"7\"}");
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), CpsListActivity.class));
        // The list row is found by the card pay system's display name.
        UiWait.tapListRow(list, CardPaySystemType.DATAPHONE.name);
        UiWait.until("the core bound", () -> UiWait.shows(list, "Приложение проинициализировано"));

        list.findViewById(ViewIds.connectButton).performClick();
        UiWait.until("the settings updated", () -> UiWait.shows(list, "Настройки терминала обновлены"));
        list.findViewById(ViewIds.loginButton).performClick();
        UiWait.until("the merchant signed in", () -> UiWait.shows(list, "Вход выполнен"));
        // The core's settings are read through its RNCB interface, from the binder that onBind
        // returns for an "rncb" intent.
        Map<?, ?> core = RncbPaymentService.Stub.asInterface(dataphone.onBind(new Intent("rncb"))).getSettings();
        assertEquals("0042", core.get("filial"));
        assertEquals("7", core.get("kassa"));
    }
}
