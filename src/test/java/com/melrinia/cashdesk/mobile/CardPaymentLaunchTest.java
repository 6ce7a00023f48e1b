package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.database2.CardPaySystemTable;
import app.database2.ReceiptDao;
import app.resources.ViewIds;

import com.galvevik.sdk.PaymentController;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.IboxProSettings;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.TicketActivity;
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
import org.robolectric.RuntimeEnvironment;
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
        Desk.open(Desk.ROUTE_GROUP_ID);
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void cardButtonStartsConfiguredSystemWithAmount() throws Exception {
        CardPaySystem system = new CardPaySystem();
        system.setId(7);
        system.setOrganizationId(Desk.ORGANIZATION_ID);
        system.setType(CardPaySystemType.SBERBANK);
        system.setSettings("{\"connectionType\":\"UPOS\",\"deviceName\":\"UPOS\"}");
        new CardPaySystemTable().insert(system);

        Activity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class));
        RecyclerView items = activity.findViewById(ViewIds.itemsList);
        UiWait.until("the route's fares", () -> items.getChildCount() == 2);
        for (int position = 0; position < 2; position++) {
            Thread.sleep(450);
            items.findViewHolderForAdapterPosition(position).itemView.performClick();
            UiWait.settle();
        }
        activity.findViewById(ViewIds.cardButton).performClick();
        UiWait.settle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SberbankUposActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(new BigDecimal("70.00"), started.intent.getSerializableExtra("amount"));
        assertEquals("7", started.intent.getStringExtra("id"));
    }

    @Test
    public void cardSaleOnIboxTerminalRegistersTheReceiptWithTheSlip() throws Exception {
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
        settings.setDevice("127.0.0.1:" + terminal.getPort());
        CardPaySystem system = new CardPaySystem();
        system.setId(8);
        system.setOrganizationId(Desk.ORGANIZATION_ID);
        system.setType(CardPaySystemType.IBOX_PRO);
        system.setSettings(settings.toJson());
        new CardPaySystemTable().insert(system);

        Activity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class));
        RecyclerView items = activity.findViewById(ViewIds.itemsList);
        UiWait.until("the route's fares", () -> items.getChildCount() == 2);
        Thread.sleep(450);
        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        UiWait.settle();
        activity.findViewById(ViewIds.cardButton).performClick();
        UiWait.settle();
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity card = Robolectric.buildActivity(IBoxActivity.class, payment).setup().get();
        UiWait.until("the card payment", card::isFinishing);
        shadowOf(activity).receiveResult(payment, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

        UiWait.until("the receipt", () -> new ReceiptDao().findAll().size() == 1);
        Receipt receipt = (Receipt) new ReceiptDao().findAll().get(0);
        assertEquals(CardPaySystemType.IBOX_PRO, receipt.getCardReaderProvider());
        assertEquals(ibox.getTransactions().get("700001").getString("ID"), receipt.getCardTransactionId());
        assertTrue(receipt.getSlip(), receipt.getSlip().contains("RRN:") && receipt.getSlip().contains("700001")
                && receipt.getSlip().contains("VISA") && receipt.getSlip().contains("4111****1111"));
        ibox.stop();
        terminal.stop();
    }
}
