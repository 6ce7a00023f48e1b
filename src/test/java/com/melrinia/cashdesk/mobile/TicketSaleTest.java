package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.database2.ReceiptDao;
import app.database2.ReceiptItemTable;
import app.resources.ViewIds;

import com.google.gson.JsonObject;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.SyncStatus;
import com.melrinia.cashdesk.mobile.views.TicketActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Selling on the ticket screen: fares of the session's route are tapped into an order, paid, and
 * the receipt is registered on the KKT, printed and sent to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketSaleTest {

    private SaleSession session;

    @Before
    public void setUp() throws Exception {
        session = SaleSession.open(SaleSession.ROUTE_GROUP_ID);
        SaleSession.addEmulatorKkt();
    }

    @After
    public void tearDown() throws Exception {
        session.close();
        AppTestSupport.reset();
    }

    private Activity openTicketScreen() throws Exception {
        Activity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class));
        RecyclerView items = activity.findViewById(ViewIds.itemsList);
        SaleSession.waitUntil("the route's fares", () -> items.getChildCount() == 2);
        return activity;
    }

    /**
     * Taps the fare at the position; taps closer than 400 ms apart count once.
     */
    private static void tapFare(Activity activity, int position) throws Exception {
        RecyclerView items = activity.findViewById(ViewIds.itemsList);
        Thread.sleep(450);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        SaleSession.settle(50);
    }

    private static Receipt onlyReceipt() {
        List<Receipt> receipts = new ReceiptDao().findAll();
        return receipts.size() == 1 ? receipts.get(0) : null;
    }

    @Test
    public void cashSaleOfTwoFaresIsRegisteredPrintedAndSynced() throws Exception {
        SaleSession.usePrinter("3");
        Activity activity = openTicketScreen();

        tapFare(activity, 0);
        tapFare(activity, 1);
        activity.findViewById(ViewIds.cashButton).performClick();

        SaleSession.waitUntil("the receipt on the server", () -> {
            Receipt receipt = onlyReceipt();
            return receipt != null && receipt.getSyncStatus() != null && receipt.getSyncStatus() == SyncStatus.SYNCHRONIZED.code;
        });
        Receipt receipt = onlyReceipt();
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertEquals("70.00", receipt.getTotalAmount().toString());
        assertNotNull(receipt.getReceiptNumber());
        assertNotNull(receipt.getShiftNumber());
        List<ReceiptItem> items = new ReceiptItemTable().listByReceipt(String.valueOf(receipt.getId()));
        assertEquals(2, items.size());

        List<JsonObject> sent = session.backend.getReceipts();
        assertEquals(1, sent.size());
        assertEquals(receipt.getServerId().longValue(), sent.get(0).get("serverId").getAsLong());
        assertEquals(2, sent.get(0).getAsJsonArray("receiptItemList").size());

        SaleSession.waitUntil("two tickets printed", () -> SaleSession.printed().split("БИЛЕТ НА ОДНУ ПОЕЗДКУ", -1).length == 3);
        assertTrue(SaleSession.printed().contains("/transport-api/receipts/" + receipt.getExternalId()));
    }
}
