/*
 * Runs GaltatraRpcPaymentActivity under Robolectric against a GaltatraPaymentApp, whose package is
 * registered as installed before each test. open builds the activity from an amount, the id "1"
 * and an optional settlement flag. answer takes the intent the activity started for result, checks
 * that it targets the payment app's package, lets GaltatraPaymentApp build the reply and feeds
 * that reply back through the shadow. The single test keeps one GaltatraPaymentApp across a
 * declined sale, its retry and a settlement, so the balance and batch set in one step carry into
 * the next.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.R;
import com.melrinia.cashdesk.mobile.UiWait;

import galtatraapp.GaltatraPaymentApp;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sale and settlement through the Galtatra SDK: the payment application (its stand-in, installed
 * on the device) is started for result and its answer handed back as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class GaltatraRpcPaymentActivityTest {

    /**
     * JUnit makes a fresh instance per test, so this app's card balance and batch persist across
     * every open and answer call within one test; that is how the settlement sees the sale's batch
     * entry.
     */
    private final GaltatraPaymentApp terminal = new GaltatraPaymentApp();

    @Before
    public void installPaymentApp() {
        // Both the PackageInfo and its ApplicationInfo carry the payment app's package name, so
        // the shadow package manager reports that package as installed when the activity looks for
        // it.
        PackageInfo app = new PackageInfo();
        app.packageName = GaltatraPaymentApp.PACKAGE;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = GaltatraPaymentApp.PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * A sale leaves the settlement extra absent and a settlement passes a null amount. setup
     * drives the activity through create, start and resume, so its first request is already sent
     * when this returns.
     */
    private Activity open(BigDecimal amount, boolean settlement) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GaltatraRpcPaymentActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("id", "1");
        if (settlement) intent.putExtra("settlement", true);
        return Robolectric.buildActivity(GaltatraRpcPaymentActivity.class, intent).setup().get();
    }

    /** Waits for the request sent to the payment application and hands back its answer. */
    private void answer(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda record the started intent, since a lambda cannot
        // assign a local; the wait's condition both polls and stores it.
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        UiWait.until("the request to the payment application",
                () -> (sent[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(GaltatraPaymentApp.PACKAGE, sent[0].intent.getPackage());
        Instrumentation.ActivityResult result = terminal.answer(sent[0].intent);
        shadowOf(activity).receiveResult(sent[0].intent, result.getResultCode(), result.getResultData());
    }

    @Test
    public void declinedSaleIsRetriedThenSettled() throws Exception {
        // A balance of 10000 is below the 15050 that a sale of 150.50 takes in the batch, so the
        // app refuses with code 51 and "Недостаточно средств" (insufficient funds), and the screen
        // shows retry.
        terminal.setCardBalance(10000);
        Activity activity = open(new BigDecimal("150.50"), false);
        answer(activity);
        String output = ((TextView) activity.findViewById(R.id.tvOutput)).getText().toString();
        assertTrue(output, output.contains("ОТКАЗАНО") && output.contains("Транзакция отклонена (51): Недостаточно средств"));
        View retry = activity.findViewById(R.id.buRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Raising the balance to 20000 covers the sale; the retry click sends a new request, which
        // needs its own answer call.
        terminal.setCardBalance(20000);
        retry.performClick();
        answer(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("000000200001", shadowOf(activity).getResultIntent().getStringExtra("transactionId"));
        // The approved sale sits in the app's batch as 15050, which is 150.50 in kopecks.
        assertEquals(Collections.singletonList(15050L), terminal.getBatch());

        // The settlement is a separate activity opened with no amount; answering its one request
        // empties the batch.
        Activity settlement = open(null, true);
        answer(settlement);
        assertTrue(settlement.isFinishing());
        assertEquals(Collections.emptyList(), terminal.getBatch());
    }
}
