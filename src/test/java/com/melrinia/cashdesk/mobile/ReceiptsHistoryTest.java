package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.database2.ReceiptDao;
import app.database2.ReceiptItemTable;
import app.resources.ViewIds;
import app.task.RegisterReceiptTask;

import backend.BackendServer;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.ActionType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.SyncStatus;
import com.melrinia.cashdesk.mobile.views.ReceiptsHistoryActivity;
import com.melrinia.cashdesk.mobile.views.fragments.BaseToolbarFragment;
import com.melrinia.cashdesk.mobile.views.fragments.ReceiptDetailFragment;
import com.melrinia.cashdesk.mobile.views.fragments.ReceiptFilterFragment;
import com.melrinia.cashdesk.mobile.views.fragments.ReceiptListFragment;
import com.melrinia.cashdesk.mobile.views.fragments.ReceiptSendFragment;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import resources.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The receipts history: the list with its search, filter and manual sync, and a receipt's detail
 * with resending, recreating a rejected receipt and printing a copy. Receipts come from ticket
 * sales registered as the ticket screen registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsHistoryTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Desk.open(Desk.ROUTE_GROUP_ID);
    }

    @After
    public void tearDown() throws Exception {
        // Clears app state between tests so receipts from one test never show up in the next
        // test's list.
        AppTestSupport.reset();
    }

    /**
     * A sale of the given fares ({nomenclature id: quantity}) paid in cash, as the ticket screen
     * registers it; returns the receipt's id.
     */
    private static String sell(String amount, String... fares) {
        // LinkedHashMap keeps the fares in the order they first appear, so receipt items follow
        // the argument order.
        Map<String, BigDecimal> order = new LinkedHashMap<>();
        for (String fare : fares) {
            // Repeated ids add up as quantities: ("501", "502") gives {501: 1, 502: 1}, while
            // ("501", "501") would give {501: 2}.
            order.merge(fare, BigDecimal.ONE, BigDecimal::add);
        }
        // doInBackground runs on the test thread, so the receipt is stored before this returns,
        // though sending it to the server can still be in progress.
        return new RegisterReceiptTask(null, "buyer@example.com", new BigDecimal(amount), null, order).doInBackground().getId();
    }

    private static Receipt receipt(String id) {
        return new ReceiptDao().findById(id);
    }

    private static void waitForSync(String id) throws InterruptedException {
        // A non-null server id is the sign that the server accepted the receipt; until then it is
        // only local.
        UiWait.until("receipt " + id + " on the server", () -> receipt(id).getServerId() != null);
    }

    private static FragmentActivity openHistory() throws Exception {
        FragmentActivity activity = (FragmentActivity) Screens.start(
                new Intent(RuntimeEnvironment.getApplication(), ReceiptsHistoryActivity.class));
        UiWait.settle();
        return activity;
    }

    private static <T> T fragment(FragmentActivity activity, Class<T> type) throws InterruptedException {
        // The wait depends on the activity adding each fragment with its class's full name as the
        // tag.
        UiWait.until(type.getSimpleName(), () -> activity.getSupportFragmentManager().findFragmentByTag(type.getName()) != null);
        T fragment = type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
        // Settling after the fragment appears lets its view and adapters finish loading before
        // callers read them.
        UiWait.settle();
        return fragment;
    }

    private static void tapMenu(BaseToolbarFragment fragment, int itemId) throws InterruptedException {
        // This runs the menu item as a tap would, without the item needing to be visible on the
        // toolbar.
        fragment.getToolbar().getMenu().performIdentifierAction(itemId, 0);
        UiWait.settle();
    }

    private static int shownReceipts(FragmentActivity activity) {
        // This counts adapter items, which reflect search and filter, not only the rows laid out
        // on screen.
        return ((ListView) activity.findViewById(ViewIds.receiptList)).getAdapter().getCount();
    }

    /**
     * Taps the list row of the receipt with the given total and returns its detail.
     */
    private static ReceiptDetailFragment openReceipt(FragmentActivity activity, String shownTotal) throws InterruptedException {
        ListView list = activity.findViewById(ViewIds.receiptList);
        // Rows load asynchronously, so the wait must pass before the loop below can find the row.
        UiWait.until("the receipt of " + shownTotal, () -> UiWait.shows(list, shownTotal));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (UiWait.shows(list.getChildAt(i), shownTotal)) {
                // The child index is passed as the adapter position, which matches while the list
                // shows its first row at the top, as with these few receipts.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
            }
        }
        return fragment(activity, ReceiptDetailFragment.class);
    }

    @Test
    public void historyListsReceiptsAndNarrowsThemBySearchAndFilter() throws Exception {
        // With no KKT configured yet, this sale is rejected and never synced, so the list shows
        // three receipts across different statuses.
        sell("25.00", "502");
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        waitForSync(sell("45.00", "501"));
        waitForSync(sell("70.00", "501", "502"));
        FragmentActivity activity = openHistory();
        ReceiptListFragment list = fragment(activity, ReceiptListFragment.class);

        UiWait.until("three receipts listed", () -> shownReceipts(activity) == 3);
        assertTrue(UiWait.shows(activity, "70,00 ₽"));
        assertTrue(UiWait.shows(activity, "25,00 ₽"));

        SearchView search = (SearchView) list.getToolbar().getMenu().findItem(ViewIds.actionSearch).getActionView();
        // Submitting "70" matches only the 70,00 receipt, so the list narrows from 3 to 1.
        search.setQuery("70", true);
        UiWait.until("the search by sum", () -> shownReceipts(activity) == 1);
        assertTrue(UiWait.shows(activity.findViewById(ViewIds.receiptList), "70,00 ₽"));
        // An empty query brings back all three receipts.
        search.setQuery("", true);
        UiWait.until("the search cleared", () -> shownReceipts(activity) == 3);

        tapMenu(list, ViewIds.actionFilter);
        ReceiptFilterFragment filter = fragment(activity, ReceiptFilterFragment.class);
        for (View box : filter.getView().findViewById(R.id.statusOptions).getTouchables()) {
            // Clicking toggles the REJECTED status box; the count then drops from 3 to 2 and the
            // 25,00 receipt disappears, which shows the box starts checked.
            if (((CheckBox) box).getText().equals(ReceiptStatus.REJECTED.description)) box.performClick();
        }
        filter.getView().findViewById(R.id.applyButton).performClick();
        UiWait.until("the rejected receipt filtered out", () -> shownReceipts(activity) == 2);
        assertTrue(!UiWait.shows(activity.findViewById(ViewIds.receiptList), "25,00 ₽"));
    }

    @Test
    public void syncByHandSendsTheReceiptsTheServerMissed() throws Exception {
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        String id = sell("45.00", "501");
        // The sale's own attempt to send it runs in the background and fails offline.
        Thread.sleep(300);
        // Holding the cashier lock makes this read wait for any background work that holds that
        // lock.
        synchronized (App.getCashierLock()) {
            // READY means the receipt is stored but still waiting to be sent.
            assertEquals(SyncStatus.READY.code, receipt(id).getSyncStatus().intValue());
        }
        shadowOf(network).setActiveNetworkInfo(online);
        FragmentActivity activity = openHistory();

        tapMenu(fragment(activity, ReceiptListFragment.class), ViewIds.actionSync);

        UiWait.until("the sync reported", () -> UiWait.shows(activity, "Чеки отправлены на сервер"));
        assertEquals(SyncStatus.SYNCHRONIZED.code, receipt(id).getSyncStatus().intValue());
        List<JsonObject> sent = backend.getReceipts();
        // Exactly one receipt reached the server, and only through the manual sync.
        assertEquals(1, sent.size());
        assertEquals(receipt(id).getServerId().longValue(), sent.get(0).get("serverId").getAsLong());
    }

    @Test
    public void openedReceiptShowsItsItemsHistoryAndPayments() throws Exception {
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        waitForSync(sell("70.00", "501", "502"));
        FragmentActivity activity = openHistory();

        ReceiptDetailFragment detail = openReceipt(activity, "70,00 ₽");
        View view = detail.getView();

        RecyclerView items = view.findViewById(ViewIds.items_list);
        // Two rows, one for each fare in the 70.00 sale.
        UiWait.until("the receipt's items", () -> items.getChildCount() == 2);
        assertTrue(UiWait.shows(items, "Проезд льготный №"));
        assertTrue(UiWait.shows(items, "20,00%"));
        RecyclerView payments = view.findViewById(ViewIds.payments_list);
        UiWait.until("the payments", () -> payments.getChildCount() == 1);
        assertTrue(UiWait.shows(payments, "Наличными"));
        assertTrue(UiWait.shows(payments, "70,00 ₽"));

        // The history list stays hidden until the toggle is clicked, so the wait also checks that
        // it is visible.
        view.findViewById(ViewIds.history_toggle).performClick();
        RecyclerView history = view.findViewById(ViewIds.history_list);
        UiWait.until("the receipt's history", () -> history.getVisibility() == View.VISIBLE && history.getChildCount() > 0);
        assertTrue(UiWait.shows(history, "Операция создание чека"));
    }

    @Test
    public void receiptIsResentToTheCustomerThroughTheBackend() throws Exception {
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        String id = sell("45.00", "501");
        waitForSync(id);
        FragmentActivity activity = openHistory();
        ReceiptDetailFragment detail = openReceipt(activity, "45,00 ₽");

        // The item with id action_print opens the send form; it does not print.
        tapMenu(detail, ViewIds.action_print);
        ReceiptSendFragment form = fragment(activity, ReceiptSendFragment.class);
        ((TextInputLayout) form.getView().findViewById(R.id.phoneLayout)).getEditText().setText("+79161234567");
        form.getView().findViewById(ViewIds.sendButton).performClick();

        UiWait.until("the resend on the server", () -> !backend.getResends().isEmpty());
        JsonObject resend = backend.getResends().get(0);
        // The resend refers to the receipt by its server id, not by its local id.
        assertEquals(String.valueOf(receipt(id).getServerId()), resend.get("receiptId").getAsString());
        assertEquals("+79161234567", resend.get("phone").getAsString());
        assertEquals(Desk.ORGANIZATION_ID, resend.get("organizationId").getAsString());
    }

    @Test
    public void rejectedReceiptIsRecreatedAsANewCopyAndRegistered() throws Exception {
        String rejectedId = sell("25.00", "502");
        // Sold before any KKT exists, the receipt is rejected; that is the precondition for
        // recreating it.
        assertEquals(ReceiptStatus.REJECTED, receipt(rejectedId).getStatus());
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        FragmentActivity activity = openHistory();
        ReceiptDetailFragment detail = openReceipt(activity, "25,00 ₽");

        tapMenu(detail, ViewIds.action_recreate);

        // A single stored receipt means the rejected one was replaced by its copy rather than kept
        // alongside it.
        UiWait.until("the copy registered", () -> {
            List<Receipt> receipts = new ReceiptDao().findAll();
            return receipts.size() == 1 && receipts.get(0).getStatus() == ReceiptStatus.CLOSED
                    && receipts.get(0).getServerId() != null;
        });
        Receipt copy = new ReceiptDao().findAll().get(0);
        // The copy gets a new id but keeps the 25.00 total and the single item.
        assertNotEquals(rejectedId, copy.getId());
        assertEquals(new BigDecimal("25.00"), copy.getTotalAmount());
        assertEquals(1, new ReceiptItemTable().listByReceipt(copy.getId()).size());
        // Only the copy reaches the server; the rejected receipt was never sent.
        assertEquals(1, backend.getReceipts().size());
    }

    @Test
    public void recreatedCopyIsLoggedAsCreatedOnce() throws Exception {
        sell("25.00", "502");
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        FragmentActivity activity = openHistory();

        tapMenu(openReceipt(activity, "25,00 ₽"), ViewIds.action_recreate);

        UiWait.until("the copy on the server", () -> backend.getReceipts().size() == 1);
        int created = 0;
        // This counts CREATED entries in the copy's historyList, so a creation logged twice would
        // give 2.
        for (JsonElement entry : backend.getReceipts().get(0).getAsJsonArray("historyList")) {
            if (entry.getAsJsonObject().get("actionType").getAsInt() == ActionType.CREATED.type) created++;
        }
        assertEquals(1, created);
    }

    @Test
    public void printCopyPrintsTheCashReceipt() throws Exception {
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        String id = sell("70.00", "501", "502");
        waitForSync(id);
        // The printer is configured after syncing, so only the copy printed from the detail screen
        // reaches it.
        Desk.usePrinter("1");
        FragmentActivity activity = openHistory();
        ReceiptDetailFragment detail = openReceipt(activity, "70,00 ₽");

        // The item with id action_add_pending is the one that prints the copy.
        tapMenu(detail, ViewIds.action_add_pending);

        // Desk.printed() collects the printed output; the cash receipt heading appearing in it
        // marks the copy as printed.
        UiWait.until("the copy printed", () -> Desk.printed().contains("КАССОВЫЙ ЧЕК"));
        String paper = Desk.printed();
        assertTrue(paper.contains("Проезд №"));
        assertTrue(paper.contains("Проезд льготный №"));
        // Printed amounts use a dot and "руб.", unlike the on-screen "70,00 ₽".
        assertTrue(paper.contains("=70.00 руб."));
        // Printing a copy leaves the stored receipt in place.
        assertNotNull(receipt(id));
    }
}
