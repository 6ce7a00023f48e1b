/*
 * Sells fares on the ticket screen opened through Desk.openTicketScreen, after setUp has opened a
 * route session. Tests tap fares by position and pay in cash or by card, then compare the stored
 * Receipt and its ReceiptItem rows with what BackendServer received and what was printed. A card
 * payment passes through the started payment activity, and the test feeds its result back. A
 * failure case expects either no receipt at all, when the screen refuses the order, or one receipt
 * kept as REJECTED. The last test runs RegisterReceiptTask directly, with no screen.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.cardpay.azur.PhoneEmailDialog;
import app.cardpay.azur.ReceiptQrDialog;
import app.database2.ReceiptDao;
import app.database2.ReceiptItemTable;
import app.resources.ViewIds;
import app.task.RegisterReceiptTask;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.cp.IngenicoAarActivity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Selling on the ticket screen: fares of the session's route are tapped into an order and paid; the
 * receipt is registered on the KKT, printed and sent to the server. The route's fares: "Проезд"
 * (own price 50.00, 45.00 on this trade object, VAT 20) and "Проезд льготный" (25.00, no VAT).
 */
@RunWith(RobolectricTestRunner.class)
public class TicketSaleTest {

    /**
     * Kept so tests can read the receipts the backend received.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Every test runs in a session on the route group, and the ticket screen lists that
        // group's fares.
        backend = Desk.open(Desk.ROUTE_GROUP_ID);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Items are listed by the receipt's local id, given as a string.
     */
    private static List<ReceiptItem> items(Receipt receipt) {
        return new ReceiptItemTable().listByReceipt(String.valueOf(receipt.getId()));
    }

    /**
     * Returns the first item with that nomenclature id, or null when none has it.
     */
    private static ReceiptItem item(List<ReceiptItem> items, String nomenclatureId) {
        for (ReceiptItem item : items) {
            if (nomenclatureId.equals(item.getNomenclatureId())) return item;
        }
        return null;
    }

    @Test
    public void cashSaleOfTwoFaresIsRegisteredPrintedAndSynced() throws Exception {
        // Each test adds its own KKT; the no-KKT test leaves this step out.
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        Desk.usePrinter("3");
        Activity activity = Desk.openTicketScreen();

        // Positions 0 and 1 are the route's two fares, so the order holds one of each.
        Desk.tapFare(activity, 0);
        Desk.tapFare(activity, 1);
        activity.findViewById(ViewIds.cashButton).performClick();

        // The cash amount checked below is 45.00 + 25.00 = 70.00.
        Receipt receipt = Desk.syncedReceipt();
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertNotNull(receipt.getReceiptNumber());
        assertNotNull(receipt.getShiftNumber());
        assertEquals("Эмулятор 0001", receipt.getKkmId());
        // The trade object's price of a fare wins over its own; each item keeps its fare's VAT.
        assertEquals(new BigDecimal("70.00"), receipt.getCashAmount());
        List<ReceiptItem> items = items(receipt);
        assertEquals(2, items.size());
        // compareTo ignores scale, so a stored 45.00 counts as equal to 45 here, where
        // BigDecimal.equals would not.
        assertEquals(0, item(items, "501").getPrice().compareTo(new BigDecimal("45")));
        assertEquals(0, item(items, "501").getVatValue().compareTo(new BigDecimal("20")));
        // Item 502 is the reduced fare, stored with no VAT.
        assertNull(item(items, "502").getVatValue());

        // Exactly one receipt reaches the backend, and it carries both items.
        List<JsonObject> sent = backend.getReceipts();
        assertEquals(1, sent.size());
        assertEquals(receipt.getServerId().longValue(), sent.get(0).get("serverId").getAsLong());
        assertEquals(2, sent.get(0).getAsJsonArray("receiptItemList").size());

        // Splitting with limit -1 keeps a trailing empty part, so a length of 3 means the ticket
        // header printed exactly twice, even when the text ends with it.
        UiWait.until("two tickets printed", () -> Desk.printed().split("БИЛЕТ НА ОДНУ ПОЕЗДКУ", -1).length == 3);
        // The printed text also holds a receipt path built from the receipt's external id.
        assertTrue(Desk.printed().contains("/transport-api/receipts/" + receipt.getExternalId()));
    }

    @Test
    public void cardSaleHandsTheAmountToThePaymentSystemAndKeepsItsSlip() throws Exception {
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        Desk.cardPaySystem(CardPaySystemType.INGENICO, null);
        Activity activity = Desk.openTicketScreen();

        // Tapping the same fare twice gives one item of quantity 2, so the amount is 2 × 45.00 =
        // 90.00.
        Desk.tapFare(activity, 0);
        Desk.tapFare(activity, 0);
        activity.findViewById(ViewIds.cardButton).performClick();
        UiWait.settle();

        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IngenicoAarActivity.class.getName(), payment.getComponent().getClassName());
        // The amount travels as a serializable BigDecimal extra, next to a string id extra.
        assertEquals(new BigDecimal("90.00"), payment.getSerializableExtra("amount"));
        assertEquals("7", payment.getStringExtra("id"));

        // A RESULT_OK result with a slip and a transaction id goes back to the screen; the test
        // then waits for the synced receipt.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK,
                new Intent().putExtra("slip", "ОПЛАТА\nКАРТА ****1234\nОДОБРЕНО").putExtra("transactionId", "T-77"));

        Receipt receipt = Desk.syncedReceipt();
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertEquals(new BigDecimal("90.00"), receipt.getCardAmount());
        assertNull(receipt.getCashAmount());
        assertEquals("ОПЛАТА\nКАРТА ****1234\nОДОБРЕНО", receipt.getSlip());
        assertEquals("T-77", receipt.getCardTransactionId());
        assertEquals(CardPaySystemType.INGENICO, receipt.getCardReaderProvider());
        assertEquals(0, items(receipt).get(0).getQuantity().compareTo(new BigDecimal("2")));
        // The slip, line breaks included, is sent unchanged inside the receipt object of the
        // payload.
        assertEquals("ОПЛАТА\nКАРТА ****1234\nОДОБРЕНО",
                backend.getReceipts().get(0).getAsJsonObject("receipt").get("slip").getAsString());
    }

    @Test
    public void saleCarriesTheCustomersContacts() throws Exception {
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        Activity activity = Desk.openTicketScreen();

        // The customer data menu item opens PhoneEmailDialog, which is found by its class name
        // tag.
        Desk.tapMenu(activity, ViewIds.opt_customer_data);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(PhoneEmailDialog.class.getName());
        ((android.widget.EditText) dialog.getView().findViewById(ViewIds.phoneInput)).setText("+79161234567");
        ((android.widget.EditText) dialog.getView().findViewById(ViewIds.emailInput)).setText("buyer@example.com");
        // The contacts are confirmed before any fare is tapped, so they must still be there when
        // the sale is paid.
        dialog.getView().findViewById(ViewIds.confirmButton).performClick();
        UiWait.settle();

        Desk.tapFare(activity, 1);
        activity.findViewById(ViewIds.cashButton).performClick();

        Receipt receipt = Desk.syncedReceipt();
        assertEquals("+79161234567", receipt.getPhoneNotificationAddress());
        assertEquals("buyer@example.com", receipt.getEmailNotificationAddress());
        // Both contacts are on the local receipt and in the receipt object sent to the backend.
        JsonObject sent = backend.getReceipts().get(0).getAsJsonObject("receipt");
        assertEquals("+79161234567", sent.get("phoneNotificationAddress").getAsString());
        assertEquals("buyer@example.com", sent.get("emailNotificationAddress").getAsString());
    }

    @Test
    public void receiptQrIsShownAfterTheSale() throws Exception {
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        Activity activity = Desk.openTicketScreen();

        Desk.tapFare(activity, 1);
        activity.findViewById(ViewIds.cashButton).performClick();

        // The dialog appears only after the sale, so it is polled for by its tag.
        UiWait.until("the receipt QR dialog", () -> ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(ReceiptQrDialog.class.getName()) != null);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(ReceiptQrDialog.class.getName());
        ImageView qr = dialog.getView().findViewById(ViewIds.qr_image);
        // The image is set later than the dialog appears; waiting for a BitmapDrawable keeps the
        // test from reading it before it is set.
        UiWait.until("the QR code drawn", () -> qr.getDrawable() instanceof BitmapDrawable);
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(UiWait.shows(dialog.getView(), "Отсканируйте QR-код"));
    }

    @Test
    public void orderWithoutFaresOrContactsIsRefused() throws Exception {
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        // With this preference value, an order with a fare has no customer contacts.
        PreferenceAccessor.setString(StringPref.DEFAULT_CUSTOMER_EMAIL, "");
        Activity activity = Desk.openTicketScreen();

        // The first press comes with no fares in the order.
        activity.findViewById(ViewIds.cashButton).performClick();
        UiWait.until("the empty order refused", () -> UiWait.shows(activity, "Выберите билеты"));

        Desk.tapFare(activity, 0);
        activity.findViewById(ViewIds.cashButton).performClick();
        // The second refusal comes only once a fare is in the order.
        UiWait.until("the missing contacts refused", () -> UiWait.shows(activity, "Укажите контакты покупателя"));
        // Settles so that any late write would show up before the empty-table check.
        UiWait.settle();
        assertTrue(new ReceiptDao().findAll().isEmpty());
    }

    @Test
    public void saleWithoutKktIsKeptAsRejectedWithItsReason() throws Exception {
        // No KKT is added in this test.
        Activity activity = Desk.openTicketScreen();

        Desk.tapFare(activity, 0);
        activity.findViewById(ViewIds.cashButton).performClick();

        // The message starts with this prefix, and the receipt is still saved.
        UiWait.until("the failure shown", () -> UiWait.shows(activity, "Ошибка: "));
        List<Receipt> receipts = new ReceiptDao().findAll();
        assertEquals(1, receipts.size());
        Receipt receipt = receipts.get(0);
        // The failed sale is kept as REJECTED with its error and its one item, and nothing is sent
        // to the backend.
        assertEquals(ReceiptStatus.REJECTED, receipt.getStatus());
        assertNotNull(receipt.getError());
        assertEquals(1, items(receipt).size());
        assertTrue(backend.getReceipts().isEmpty());
    }

    @Test
    public void saleOfAFareMissingFromTheCatalogueIsKeptAsRejected() throws Exception {
        // Runs the task on the test thread with one unit of nomenclature "999", which is not among
        // the route's fares, and doInBackground hands back its result directly.
        RegisterReceiptTask.RegisterReceiptResult result = new RegisterReceiptTask(null, "buyer@example.com",
                new BigDecimal("45.00"), null, Collections.singletonMap("999", BigDecimal.ONE)).doInBackground();

        assertFalse(result.isSuccess());
        List<Receipt> receipts = new ReceiptDao().findAll();
        assertEquals(1, receipts.size());
        // The result's id is the stored receipt's local id, given as a string.
        assertEquals(String.valueOf(receipts.get(0).getId()), result.getId());
        assertEquals(ReceiptStatus.REJECTED, receipts.get(0).getStatus());
    }
}
