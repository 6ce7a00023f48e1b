/*
 * Runs the sale screen under Robolectric with one emulator KKT registered, and checks how the card
 * button hands off to the configured card payment system. The first test inspects only the Intent
 * started for result. The second runs a whole payment: a TtkTerminalServer and an IboxApiServer on
 * loopback, with the iBox dispatch URL preference pointed at the API server. The started Intent is
 * run in an IBoxActivity built by hand, and its result is given back to the sale screen, which
 * must then store one receipt with the transaction and slip.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.database2.ReceiptDao;
import app.resources.ViewIds;

import com.galvevik.sdk.PaymentController;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.IboxProSettings;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.cp.IBoxActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankUposActivity;

import iboxserver.IboxApiServer;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import ttkserver.TtkTerminalServer;

/**
 * The card button of a sale starts the configured card payment system's screen with the order's
 * amount; the iBox screen pays on a TTK terminal (stand-ins on loopback) and the receipt keeps its
 * slip.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentLaunchTest {

    @Before
    public void setUp() throws Exception {
        // The route group is opened and the KKT registered before any screen starts, since the
        // sale screen needs both.
        Desk.open(Desk.ROUTE_GROUP_ID);
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void cardButtonStartsConfiguredSystemWithAmount() throws Exception {
        Desk.cardPaySystem(CardPaySystemType.SBERBANK, "{\"connectionType\":\"UPOS\",\"deviceName\":\"UPOS\"}");

        Activity activity = Desk.openTicketScreen();
        Desk.tapFare(activity, 0);
        Desk.tapFare(activity, 1);
        activity.findViewById(ViewIds.cardButton).performClick();
        UiWait.settle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SberbankUposActivity.class.getName(), started.intent.getComponent().getClassName());
        // Fares 0 and 1 together make 70.00. BigDecimal equals also compares scale, so a value of
        // 70.0 would fail.
        assertEquals(new BigDecimal("70.00"), started.intent.getSerializableExtra("amount"));
        assertEquals("7", started.intent.getStringExtra("id"));
    }

    @Test
    public void cardSaleOnIboxTerminalRegistersTheReceiptWithTheSlip() throws Exception {
        // Clears the SDK's static instance so that this test gets a new PaymentController.
        ReflectionHelpers.setStaticField(PaymentController.class, "instance", null);
        TtkTerminalServer terminal = TtkTerminalServer.start();
        terminal.setAccount("kassa@example.ru", "k3y");
        terminal.presentCard("4111111111111111");
        IboxApiServer ibox = IboxApiServer.start(terminal);
        ibox.addAccount("kassa@example.ru", "k3y");
        PreferenceAccessor.setString(StringPref.IBOX_DISPATCH_URL, ibox.getDispatchUrl());
        IboxProSettings settings = new IboxProSettings();
        settings.setLogin("kassa@example.ru");
        settings.setPassword("k3y");
        settings.setReaderType(PaymentController.ReaderType.TTK);
        // Uses the port this run's terminal server actually bound.
        settings.setDevice("127.0.0.1:" + terminal.getPort());
        Desk.cardPaySystem(CardPaySystemType.IBOX_PRO, settings.toJson());

        Activity activity = Desk.openTicketScreen();
        Desk.tapFare(activity, 0);
        activity.findViewById(ViewIds.cardButton).performClick();
        UiWait.settle();
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric only records started activities, so the Intent is run here in an
        // IBoxActivity built by hand. Once it finishes, its result code and Intent are delivered
        // to the sale screen as the result for that request.
        Activity card = Robolectric.buildActivity(IBoxActivity.class, payment).setup().get();
        UiWait.until("the card payment", card::isFinishing);
        shadowOf(activity).receiveResult(payment, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

        UiWait.until("the receipt", () -> new ReceiptDao().findAll().size() == 1);
        Receipt receipt = new ReceiptDao().findAll().get(0);
        assertEquals(CardPaySystemType.IBOX_PRO, receipt.getCardReaderProvider());
        // The transaction id must equal the ID the API server recorded under 700001. The slip must
        // carry RRN, that number, the card scheme and the masked card number.
        assertEquals(ibox.getTransactions().get("700001").getString("ID"), receipt.getCardTransactionId());
        assertTrue(receipt.getSlip(), receipt.getSlip().contains("RRN:") && receipt.getSlip().contains("700001")
                && receipt.getSlip().contains("VISA") && receipt.getSlip().contains("4111****1111"));
        ibox.stop();
        terminal.stop();
    }
}
