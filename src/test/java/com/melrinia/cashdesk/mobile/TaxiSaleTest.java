/*
 * Opens TaxiActivity directly, after setUp has opened a session through Desk.open and added an
 * emulator register. Tests type on the screen's keypad by view id, press the cash or card button,
 * then check the stored Receipt and ReceiptItem rows, what the BackendServer received and the
 * printed text. A card payment stops at the started payment activity, and the test feeds its
 * result back with receiveResult. The last test runs the KKT connect task synchronously and
 * backdates the session's expiry, to see the screen drop the connection.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.database2.ReceiptDao;
import app.database2.ReceiptItemTable;
import app.resources.ViewIds;

import backend.BackendServer;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.views.TaxiActivity;
import com.melrinia.cashdesk.mobile.views.cp.IngenicoAarActivity;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The free-amount (taxi) screen of a session without a cashbox group: an amount typed on the
 * keypad is sold for cash or by card as one item of the organization's free-amount nomenclature.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiSaleTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The backend handle is kept so tests can compare what it received.
        backend = Desk.open("");
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Starts the screen as Android would and lets it settle before tests read its views.
     */
    private static Activity openTaxiScreen() throws Exception {
        Activity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), TaxiActivity.class));
        UiWait.settle();
        return activity;
    }

    /**
     * Presses the given views in order; for example, the keys 1, 2, 5, comma, 5 give the "125,5 ₽"
     * shown in the cash test.
     */
    private static void type(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    @Test
    public void typedAmountPaidInCashIsRegisteredPrintedAndSynced() throws Exception {
        // The printer is chosen through Desk before the screen opens.
        Desk.usePrinter("2");
        Activity activity = openTaxiScreen();
        assertTrue(UiWait.shows(activity, "Поездка по счётчику"));
        // The remaining time of the session opened in setUp.
        assertEquals("До конца смены: 11 ч 59 мин", ((TextView) activity.findViewById(ViewIds.time_remaining)).getText().toString());

        type(activity, ViewIds.keyboardButton1, ViewIds.keyboardButton2, ViewIds.keyboardButton5,
                ViewIds.keyboardButtonComma, ViewIds.keyboardButton5);
        // The display uses a decimal comma and drops the trailing zero, while the receipt stores
        // the same sum as 125.50; the BigDecimal equality checks below need that scale of 2.
        assertEquals("125,5 ₽", ((TextView) activity.findViewById(ViewIds.amount)).getText().toString());
        activity.findViewById(ViewIds.cash_button).performClick();

        // The server id of the synced receipt must match the first receipt the backend received,
        // as checked below.
        Receipt receipt = Desk.syncedReceipt();
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertEquals(new BigDecimal("125.50"), receipt.getTotalAmount());
        assertEquals(new BigDecimal("125.50"), receipt.getCashAmount());
        List<ReceiptItem> items = new ReceiptItemTable().listByReceipt(String.valueOf(receipt.getId()));
        assertEquals(1, items.size());
        assertEquals(new BigDecimal("125.50"), items.get(0).getPrice());
        assertEquals(receipt.getServerId().longValue(), backend.getReceipts().get(0).get("serverId").getAsLong());
        // The amount field is empty again after the sale.
        assertEquals("", ((TextView) activity.findViewById(ViewIds.amount)).getText().toString());

        // The printed text is polled until it appears, and only then are its total lines checked.
        UiWait.until("the cash receipt printed", () -> Desk.printed().contains("КАССОВЫЙ ЧЕК"));
        assertTrue(Desk.printed().contains("ИТОГ"));
        assertTrue(Desk.printed().contains("=125.50 руб."));
    }

    @Test
    public void cardPaymentHandsTheTypedAmountToThePaymentSystem() throws Exception {
        Desk.cardPaySystem(CardPaySystemType.INGENICO, null);
        Activity activity = openTaxiScreen();

        // Keys 3 and 00 make 300, which reaches the payment activity as 300.00.
        type(activity, ViewIds.keyboardButton3, ViewIds.keyboardButton00);
        activity.findViewById(ViewIds.card_button).performClick();
        UiWait.settle();

        // The card button starts the payment activity for a result instead of registering the
        // receipt at once.
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IngenicoAarActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(new BigDecimal("300.00"), payment.getSerializableExtra("amount"));

        // An approved result with a slip and a transaction id completes the sale; the slip is kept
        // verbatim on the receipt and the cash amount stays null.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK,
                new Intent().putExtra("slip", "ОПЛАТА 300.00").putExtra("transactionId", "T-9"));
        Receipt receipt = Desk.syncedReceipt();
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertEquals(new BigDecimal("300.00"), receipt.getCardAmount());
        assertNull(receipt.getCashAmount());
        assertEquals("ОПЛАТА 300.00", receipt.getSlip());
        assertEquals(CardPaySystemType.INGENICO, receipt.getCardReaderProvider());
    }

    @Test
    public void emptyAmountIsRefused() throws Exception {
        Activity activity = openTaxiScreen();

        // Cash is pressed with nothing typed.
        activity.findViewById(ViewIds.cash_button).performClick();

        UiWait.until("the empty amount refused", () -> UiWait.shows(activity, "Укажите сумму"));
        // Settles after the message, so any late work would already have stored a receipt before
        // the emptiness check.
        UiWait.settle();
        assertTrue(new ReceiptDao().findAll().isEmpty());
    }

    @Test
    public void expiredSessionClosesTheKktConnection() throws Exception {
        // Runs the connect task on the test thread so that a connection exists before the screen
        // opens.
        new DefaultKkmConnectTask().doInBackground();
        assertNotNull(App.getConnection());
        // The expiry is set one second in the past.
        App.getInstance().setSessionExpireTime(System.currentTimeMillis() - 1000);

        Activity activity = openTaxiScreen();

        // An expired session shows zero time left, and the open connection is then expected to
        // close.
        assertEquals("До конца смены: 0 ч 00 мин", ((TextView) activity.findViewById(ViewIds.time_remaining)).getText().toString());
        UiWait.until("the KKT connection closed", () -> App.getConnection() == null);
    }
}
