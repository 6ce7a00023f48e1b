package com.galvevik.sdk.hardware.reader.ttk;

import static com.melrinia.cashdesk.mobile.UiWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import com.melrinia.cashdesk.mobile.AppTestSupport;

import devices.CardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ttkserver.TtkTerminalServer;

/**
 * A purchase message round trip with a TTK terminal (the TCP stand-in on loopback) and the rules
 * that turn its reply into a reader result.
 */
@RunWith(RobolectricTestRunner.class)
public class TtkClientTest {

    private TtkTerminalServer terminal;
    private TtkClient client;

    @Before
    public void setUp() throws Exception {
        terminal = TtkTerminalServer.start();
        client = TtkClient.getInstance(RuntimeEnvironment.getApplication(), null);
        client.updateAddress("127.0.0.1", terminal.getPort());
        client.start();
        // As the app does, a sale comes only once the link that start() opens is up, so its
        // connect thread is not left to disconnect a later test's connection.
        until("the terminal link", client::isConnected);
        client.setTransactionData("T-17", 3, null, null, null, new BigDecimal("120.50"), "00112233", "R-1");
    }

    @After
    public void tearDown() throws Exception {
        client.stop();
        terminal.stop();
        AppTestSupport.reset();
    }

    @Test
    public void approvedPurchaseCarriesSlipAndReference() {
        CardReader.ReaderResult result = client.sale();

        assertTrue(result.isSuccess());
        assertEquals("700001", result.getExternalId());
        assertTrue(result.getReceipt(), result.getReceipt().contains("RRN 700001"));
        Map<Integer, String> request = terminal.getRequests().get(0);
        assertEquals("PUR", request.get(1));
        assertEquals("T-17", request.get(2));
        assertEquals("3", request.get(3));
        assertEquals("12050", request.get(4));
        assertEquals("00112233", request.get(27));
    }

    @Test
    public void declinedPurchaseGivesTheTerminalCodeAndText() {
        terminal.setCardBalance(10000);

        CardReader.ReaderResult result = client.sale();

        assertFalse(result.isSuccess());
        assertEquals(51, result.getCode());
        assertEquals("Недостаточно средств", result.getMessage());
    }
}
