/*
 * Drives SmartSkyActivity through a declined payment, an approved one and a reconciliation.
 * SmartSkyPosStandInService is bound in place of the acquiring service, and a network printer
 * receives the reconciliation slip. setUp creates the service and registers its binder with
 * Robolectric for the bind intent, so the activity's bindService reaches it. The test sets the
 * service's card balance and reads its batch directly. Each payment goes through pay(), which runs
 * the SkyPaymentActivity that the activity starts and feeds its result back, as the system would
 * after startActivityForResult.
 */
package com.melrinia.cashdesk.mobile.views.cp.sky_tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import app.resources.ViewIds;

import com.elnodex.smartskypos.SmartSkyPosStandInService;
import com.elnodex.smartskyposlib.SkyPaymentActivity;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.UiWait;

import java.math.BigDecimal;
import java.util.Collections;

import netprinter.NetworkPrinterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Payment and reconciliation through the SmartSky acquiring service (its stand-in, bound as Android
 * would bind it): the payment runs on the library's own payment screen, whose result comes back to
 * SmartSkyActivity; the reconciliation slip is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartSkyActivityTest {

    private SmartSkyPosStandInService bankApp;
    private NetworkPrinterServer printer;

    @Before
    public void setUp() throws Exception {
        // Kept so the test can set the card balance before each payment and read the batch
        // afterwards.
        bankApp = Robolectric.buildService(SmartSkyPosStandInService.class).create().get();
        // Action and package must match the intent the activity binds with, since Robolectric
        // looks up this binder by that intent.
        Intent bind = new Intent("com.elnodex.smartskypos.ISmartSkyPos").setPackage("com.elnodex.smartskypos");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.elnodex.smartskypos", SmartSkyPosStandInService.class.getName()), bankApp.onBind(bind));
        printer = Desk.useNetworkPrinter();
    }

    @After
    public void tearDown() throws Exception {
        printer.stop();
        AppTestSupport.reset();
    }

    private Activity open(BigDecimal amount, boolean settlement) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartSkyActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("id", "1");
        if (settlement) intent.putExtra("settlement", true);
        return Robolectric.buildActivity(SmartSkyActivity.class, intent).setup().get();
    }

    /** Runs the payment screen SmartSkyActivity starts and hands its result back. */
    private void pay(Activity activity) throws InterruptedException {
        // A one-element array, so the lambda can store the intent it finds.
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        // Polls until the activity has started the payment screen for result.
        UiWait.until("the payment screen", () -> (sent[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(SkyPaymentActivity.class.getName(), sent[0].intent.getComponent().getClassName());
        // Built from the very intent SmartSkyActivity sent, so the library screen sees the same
        // extras.
        Activity payment = Robolectric.buildActivity(SkyPaymentActivity.class, sent[0].intent).setup().get();
        UiWait.until("the payment", payment::isFinishing);
        // Delivers the payment screen's code and data to the activity as the result of its
        // request.
        shadowOf(activity).receiveResult(sent[0].intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
    }

    @Test
    public void declinedAndApprovedPaymentThenReconciliationIsPrinted() throws Exception {
        // 150.50 against a 100.00 balance is declined with bank response code 51.
        bankApp.setCardBalance(new BigDecimal("100.00"));
        Activity declined = open(new BigDecimal("150.50"), false);
        pay(declined);
        String log = ((TextView) declined.findViewById(ViewIds.logText)).getText().toString();
        assertTrue(log, log.contains("Код ответа от банка 51"));
        // A declined payment ends the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());

        // A 200.00 balance covers 150.50, so this second screen's payment is approved.
        bankApp.setCardBalance(new BigDecimal("200.00"));
        Activity paid = open(new BigDecimal("150.50"), false);
        pay(paid);
        assertTrue(paid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        String slip = shadowOf(paid).getResultIntent().getStringExtra("slip");
        assertTrue(slip, slip.contains("ОПЛАТА\nСУММА: 150.50 RUB") && slip.contains("ОДОБРЕНО"));
        // The batch holds only the approved 150.50, not the declined attempt.
        assertEquals(Collections.singletonList(new BigDecimal("150.50")), bankApp.getBatch());

        // A null amount plus the settlement flag asks for reconciliation instead of a payment.
        Activity reconciliation = open(null, true);
        UiWait.until("the reconciliation printed", () -> printer.getPrinted().contains("ИТОГИ СОВПАЛИ"));
        assertTrue(printer.getPrinted().toString(), printer.getPrinted().contains("ИТОГО: 150.50 RUB"));
        // Reconciliation empties the service's batch.
        assertEquals(Collections.emptyList(), bankApp.getBatch());
        // The screen closes on its own after printing, so this waits rather than asserting at
        // once.
        UiWait.until("the reconciliation screen to close", reconciliation::isFinishing);
    }
}
