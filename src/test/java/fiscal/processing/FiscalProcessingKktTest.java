/*
 * Robolectric tests drive the fiscal-processing register end to end against a
 * FiscalProcessingServer that each test starts on its own. Its URL is written to the
 * FISCAL_PROCESSING_URL preference before the desk signs in. Each test configures the register
 * with Desk.kkt and connects by calling DefaultKkmConnectTask directly. It then registers a
 * receipt with RegisterReceiptTask and reads the result back through ReceiptDao. Assertions
 * compare the stored Receipt with the bodies the server recorded.
 */
package fiscal.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.database2.ReceiptDao;
import app.task.RegisterReceiptTask;

import com.google.gson.JsonObject;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import fiscalprocessing.FiscalProcessingServer;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fiscal processing as the default register: the cash desk's connection token buys an access
 * token, a sale is added to the service and the status poll closes it with the fiscal data the
 * service registered; a sale made while the service is unreachable waits in the queue and is sent
 * again; refusals reach the cashier with the service's message.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalProcessingKktTest {

    private FiscalProcessingServer processing;

    @Before
    public void setUp() throws Exception {
        // The server is started with the only connection token it should accept; the refusal test
        // configures "expired-token" instead.
        processing = FiscalProcessingServer.start("connection-token");
        // The preference is set before any register is configured or connected, so every call goes
        // to this test's server.
        PreferenceAccessor.setString(StringPref.FISCAL_PROCESSING_URL, processing.getUrl());
        Desk.signIn();
    }

    @After
    public void tearDown() throws Exception {
        // The reset sits in the finally block, so a failing close or stop still leaves the next
        // test a fresh app state.
        try {
            App.closeConnection();
            processing.stop();
        } finally {
            AppTestSupport.reset();
        }
    }

    /**
     * Sells one fare at 45.00 with quantity one and returns the new receipt's id. Calling
     * doInBackground runs the task on this thread, so the receipt exists when this returns.
     */
    private static String sellOneFare() {
        return new RegisterReceiptTask(null, null, new BigDecimal("45.00"), null,
                Collections.singletonMap(Desk.FARE_ID, BigDecimal.ONE)).doInBackground().getId();
    }

    private static Receipt awaitClosed(String id) throws Exception {
        // Closing waits on the server's status answer rather than on the sale call, so this polls.
        // The receipt is then read again to get its final fields.
        UiWait.until("the receipt closed", () -> new ReceiptDao().findById(id).getStatus() == ReceiptStatus.CLOSED);
        return new ReceiptDao().findById(id);
    }

    @Test
    public void saleIsClosedWithFiscalDataOfTheService() throws Exception {
        Desk.kkt("kkt-3", KktType.FISCAL_PROCESSING, "connection-token");
        new DefaultKkmConnectTask().doInBackground();

        String id = sellOneFare();

        Receipt closed = awaitClosed(id);
        // These are the server's registered values; a freshly started server is expected to give
        // the first receipt document and receipt number 1.
        assertEquals(Long.valueOf(9999078900054321L), closed.getFiscalDriveNumber());
        assertEquals(Long.valueOf(1), closed.getFiscalDocumentNumber());
        assertEquals("1", closed.getReceiptNumber());
        assertNotNull(closed.getFiscalSign());
        assertNotNull(closed.getFiscalReceiptTime());
        // This is the body the server received: its total matches the 45.00 sale, and its
        // externalId links it to the local receipt.
        JsonObject sent = processing.getReceipts().get(0);
        assertEquals("45.00", sent.get("total").getAsString());
        assertEquals(closed.getExternalId(), sent.get("externalId").getAsString());
    }

    @Test
    public void saleMadeOfflineIsSentAgainAndClosed() throws Exception {
        Desk.kkt("kkt-3", KktType.FISCAL_PROCESSING, "connection-token");
        // The service is made unreachable before connecting, so both the connection and the sale
        // happen while offline.
        processing.setReachable(false);
        new DefaultKkmConnectTask().doInBackground();

        String id = sellOneFare();
        assertEquals(ReceiptStatus.QUEUE, new ReceiptDao().findById(id).getStatus());

        // Once the service is reachable, the queued receipt must be sent again with no further
        // call. A size of 1 means it arrived exactly once.
        processing.setReachable(true);
        awaitClosed(id);
        assertEquals(1, processing.getReceipts().size());
    }

    @Test
    public void refusedConnectionTokenFailsTheConnection() throws Exception {
        Desk.kkt("kkt-3", KktType.FISCAL_PROCESSING, "expired-token");
        try {
            new DefaultKkmConnectTask().doInBackground();
            // fail() throws AssertionError, which is an Error, not an Exception, so the catch
            // below does not swallow it.
            fail();
        } catch (Exception e) {
            assertEquals("Неверный токен подключения", e.getMessage());
        }
        // A refused connection leaves no register session behind.
        assertNull(App.getKkmSession());
    }

    @Test
    public void refusedReceiptIsRejectedWithTheServiceMessage() throws Exception {
        Desk.kkt("kkt-3", KktType.FISCAL_PROCESSING, "connection-token");
        new DefaultKkmConnectTask().doInBackground();
        // The receipt is created through the DAO with no items, so the service has grounds to
        // refuse it.
        Receipt empty = new ReceiptDao().createSaleReceipt(null, null, new BigDecimal("45.00"), null,
                TaxSystemCode.COMMON, null, null, null);

        // This constructor registers an existing receipt by its id instead of building a new sale.
        new RegisterReceiptTask(String.valueOf(empty.getId())).doInBackground();

        Receipt rejected = new ReceiptDao().findById(String.valueOf(empty.getId()));
        // A refusal ends as REJECTED, not QUEUE, with the service's text stored as the receipt's
        // error.
        assertEquals(ReceiptStatus.REJECTED, rejected.getStatus());
        assertEquals("Чек без позиций или без внешнего идентификатора", rejected.getError());
    }
}
