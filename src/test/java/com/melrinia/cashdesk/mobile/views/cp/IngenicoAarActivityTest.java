/*
 * Runs IngenicoAarActivity against one AecrService created per test and bound for three actions:
 * payment, batch and transaction log. Each bind intent for those actions in package
 * com.alnolix.aecr is mapped to that service's binder, and the payment permission is granted, so
 * the activity reaches the service as it would an installed app. open returns the
 * ActivityController rather than the activity, which lets the test tear down a screen left open.
 * The test runs a declined purchase, an approved one and a batch close, with the service's balance
 * and batch carried between them.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.alnolix.aecr.AecrService;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.R;
import com.melrinia.cashdesk.mobile.UiWait;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Purchase and batch close through the Ingenico AAR application's services (the com.alnolix.aecr
 * stand-in, bound as Android would bind it).
 */
@RunWith(RobolectricTestRunner.class)
public class IngenicoAarActivityTest {

    private AecrService bankApp;

    @Before
    public void installBankApp() {
        // A single service instance serves all three actions; its onBind result for each action is
        // what the activity receives when it binds.
        bankApp = Robolectric.buildService(AecrService.class).create().get();
        for (String action : new String[]{"com.alnolix.service.payment.PAYMENT_SERVICE",
                "com.alnolix.service.batch.BATCH_SERVICE", "com.alnolix.service.transactions.TRANSACTION_LOG_SERVICE"}) {
            Intent intent = new Intent(action).setPackage("com.alnolix.aecr");
            // Robolectric answers a bindService call for an intent equal to this one with the
            // given component and binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName("com.alnolix.aecr", AecrService.class.getName()), bankApp.onBind(intent));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.alnolix.payment.permission.MAKE_PAYMENT");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private ActivityController<IngenicoAarActivity> open(BigDecimal amount, boolean settlement) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IngenicoAarActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("id", "1");
        if (settlement) intent.putExtra("settlement", true);
        return Robolectric.buildActivity(IngenicoAarActivity.class, intent).setup();
    }

    @Test
    public void declinedThenApprovedPurchaseAndBatchClose() throws Exception {
        // A balance of 100.00 is below 150.50, so the payment fails with "Ошибка оплаты: 51"
        // (payment error: 51) and the screen stays open.
        bankApp.setCardBalance(new BigDecimal("100.00"));
        ActivityController<IngenicoAarActivity> declined = open(new BigDecimal("150.50"), false);
        TextView output = declined.get().findViewById(R.id.tvOutput);
        UiWait.until("the decline", () -> output.getText().toString().contains("Ошибка оплаты: 51"));
        assertFalse(declined.get().isFinishing());
        // A declined screen does not finish by itself, so the test drives it through pause, stop
        // and destroy before opening the next purchase.
        declined.pause().stop().destroy();

        bankApp.setCardBalance(new BigDecimal("200.00"));
        Activity paid = open(new BigDecimal("150.50"), false).get();
        UiWait.until("the purchase", paid::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        // The approved purchase adds exactly one batch entry, and the returned transactionId
        // begins with that entry followed by "/".
        assertEquals(1, bankApp.getBatch().size());
        String transactionId = shadowOf(paid).getResultIntent().getStringExtra("transactionId");
        assertTrue(transactionId, transactionId.startsWith(bankApp.getBatch().get(0) + "/"));

        // The batch close is a separate activity with no amount; it shows "Сверка итогов
        // выполнена" (reconciliation done) and leaves the batch empty.
        Activity settlement = open(null, true).get();
        Desk.awaitText(settlement, "Сверка итогов выполнена");
        assertEquals(Collections.emptyList(), bankApp.getBatch());
    }
}
