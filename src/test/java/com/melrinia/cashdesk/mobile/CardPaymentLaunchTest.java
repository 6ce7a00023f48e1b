package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.database2.CardPaySystemTable;
import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.views.TicketActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankUposActivity;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The card button of a sale starts the configured card payment system's screen with the order's
 * amount.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentLaunchTest {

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

    @Test
    public void cardButtonStartsConfiguredSystemWithAmount() throws Exception {
        CardPaySystem system = new CardPaySystem();
        system.setId(7);
        system.setOrganizationId(SaleSession.ORGANIZATION_ID);
        system.setType(CardPaySystemType.SBERBANK);
        system.setSettings("{\"connectionType\":\"UPOS\",\"deviceName\":\"UPOS\"}");
        new CardPaySystemTable().insert(system);

        Activity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class));
        RecyclerView items = activity.findViewById(ViewIds.itemsList);
        SaleSession.waitUntil("the route's fares", () -> items.getChildCount() == 2);
        for (int position = 0; position < 2; position++) {
            Thread.sleep(450);
            items.findViewHolderForAdapterPosition(position).itemView.performClick();
            SaleSession.settle(50);
        }
        activity.findViewById(ViewIds.cardButton).performClick();
        SaleSession.settle(50);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SberbankUposActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(new BigDecimal("70.00"), started.intent.getSerializableExtra("amount"));
        assertEquals("7", started.intent.getStringExtra("id"));
    }
}
