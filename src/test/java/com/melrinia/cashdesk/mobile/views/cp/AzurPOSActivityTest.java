/*
 * Robolectric tests start AzurPOSActivity against an AzurTerminalServer listening on loopback,
 * passing settings JSON with its host and port, plus an amount, an id and an optional settlement
 * flag. Each test gets its own server, started before and stopped after. The tests wait for the
 * activity to finish, or for the server's batch or settlement count to change, then read the
 * result code and intent the activity set.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import azurserver.AzurTerminalServer;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.models.AzurPosSettings;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import app.resources.ViewIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Purchase and settlement on an Azur terminal (the TCP stand-in on loopback), started with the
 * extras the payment screen gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AzurPOSActivityTest {

    private AzurTerminalServer terminal;

    @Before
    public void startTerminal() throws Exception {
        terminal = AzurTerminalServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped before the app state is reset.
        terminal.stop();
        AppTestSupport.reset();
    }

    /**
     * The amount goes in as a BigDecimal extra and is null for settlement; setup() takes the
     * activity through create, start and resume, so the exchange begins on opening.
     */
    private Activity open(BigDecimal amount, boolean settlement) {
        AzurPosSettings settings = new AzurPosSettings();
        settings.setHost("127.0.0.1");
        // Using the running server's port points the settings at this test's own server.
        settings.setPort(terminal.getPort());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AzurPOSActivity.class);
        intent.putExtra("settings", settings.toJson());
        intent.putExtra("amount", amount);
        intent.putExtra("id", "1");
        if (settlement) intent.putExtra("settlement", true);
        return Robolectric.buildActivity(AzurPOSActivity.class, intent).setup().get();
    }

    @Test
    public void approvedPurchaseReturnsTheRrn() throws Exception {
        Activity activity = open(new BigDecimal("150.50"), false);

        UiWait.until("the purchase to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The transaction id returned is the RRN the server gave this purchase, "100001".
        assertEquals("100001", shadowOf(activity).getResultIntent().getStringExtra("transactionId"));
        // The server records amounts in hundredths: 150.50 becomes 15050.
        assertEquals(Collections.singletonList(15050L), terminal.getBatch());
    }

    @Test
    public void declinedPurchaseShowsTheErrorAndRetryPaysAgain() throws Exception {
        // A balance of 10000, in the batch's units, is below 15050, so the purchase is declined
        // with code 51; raising it to 20000 lets the retry pass.
        terminal.setCardBalance(10000);
        Activity activity = open(new BigDecimal("150.50"), false);

        View retry = activity.findViewById(ViewIds.d_retry);
        UiWait.until("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        String log = ((TextView) activity.findViewById(ViewIds.d_log)).getText().toString();
        assertTrue(log, log.contains("Код ответа: 51"));
        assertTrue(log, log.contains("51 Недостаточно средств"));

        terminal.setCardBalance(20000);
        retry.performClick();
        UiWait.until("the purchase to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void settlementClosesTheBatch() throws Exception {
        open(new BigDecimal("10.00"), false);
        // The settlement is only started once the purchase is in the batch, so it settles a
        // non-empty batch.
        UiWait.until("the purchase", () -> terminal.getBatch().size() == 1);

        open(null, true);
        UiWait.until("the settlement", () -> terminal.getSettlements() == 1);
        // One settlement leaves the server's batch empty.
        assertEquals(Arrays.asList(), terminal.getBatch());
    }
}
