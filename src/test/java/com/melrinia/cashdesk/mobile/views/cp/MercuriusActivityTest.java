package com.melrinia.cashdesk.mobile.views.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.models.MercuriusSettings;

import emoneyapp.CashboxEmoneyApp;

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
 * Purchase and revise (settlement) through the Mercurius application (its stand-in answering the
 * prinetec://cashbox.emoney intents); the revise is printed on the receipt printer.
 */
@RunWith(RobolectricTestRunner.class)
public class MercuriusActivityTest {

    /**
     * These credentials match the ones open writes into MercuriusSettings.
     */
    private final CashboxEmoneyApp bankApp = new CashboxEmoneyApp("kassir", "12345");
    private NetworkPrinterServer printer;

    @Before
    public void setUp() throws Exception {
        // The revise report goes to this printer; it is stopped in tearDown before the app state
        // is reset.
        printer = Desk.useNetworkPrinter();
    }

    @After
    public void tearDown() throws Exception {
        printer.stop();
        AppTestSupport.reset();
    }

    /**
     * The settings JSON carries only the login and password. A revise passes a null amount
     * together with the settlement flag.
     */
    private Activity open(BigDecimal amount, boolean settlement) {
        MercuriusSettings settings = new MercuriusSettings();
        settings.setLogin("kassir");
        settings.setPassword("12345");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MercuriusActivity.class);
        intent.putExtra("settings", settings.toJson());
        intent.putExtra("amount", amount);
        intent.putExtra("id", "1");
        if (settlement) intent.putExtra("settlement", true);
        return Robolectric.buildActivity(MercuriusActivity.class, intent).setup().get();
    }

    /** Waits for the next request to the application and hands back its answer. */
    private void answer(Activity activity) throws InterruptedException {
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        UiWait.until("a request to the application",
                () -> (sent[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // Every request must carry this data URI; anything else fails the assertion before the app
        // answers.
        assertEquals("prinetec://cashbox.emoney", sent[0].intent.getDataString());
        Instrumentation.ActivityResult result = bankApp.answer(sent[0].intent);
        shadowOf(activity).receiveResult(sent[0].intent, result.getResultCode(), result.getResultData());
    }

    @Test
    public void declinedPurchaseIsRetriedThenReviseIsPrinted() throws Exception {
        // A balance of 10000 is below the 15050 the purchase records, so after a successful
        // authorization the purchase is refused.
        bankApp.setCardBalance(10000);
        Activity activity = open(new BigDecimal("150.50"), false);
        answer(activity);
        answer(activity);
        String log = ((TextView) activity.findViewById(ViewIds.logText)).getText().toString();
        // The log shows "Авторизация прошла успешно" (authorization succeeded) followed by 51 and
        // "Недостаточно средств" (insufficient funds).
        assertTrue(log, log.contains("Авторизация прошла успешно\n51: Недостаточно средств"));
        View start = activity.findViewById(ViewIds.startButton);
        assertEquals(View.VISIBLE, start.getVisibility());

        // After the balance is raised to 20000, the start button begins a new authorization and
        // purchase, which again needs two answers.
        bankApp.setCardBalance(20000);
        start.performClick();
        answer(activity);
        answer(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent paid = shadowOf(activity).getResultIntent();
        assertEquals("000000300001", paid.getStringExtra("transactionId"));
        // The slip carries the amount with a dot decimal, and the batch records the same sale as
        // 15050 kopecks.
        assertTrue(paid.getStringExtra("slip"), paid.getStringExtra("slip").contains("150.50"));
        assertEquals(Collections.singletonList(15050L), bankApp.getBatch());

        // The revise is its own activity with no amount; its two answers empty the batch and send
        // the report to the printer.
        Activity revise = open(null, true);
        answer(revise);
        answer(revise);
        // The wait matches on the list's toString; the assertions after it join the printed lines
        // with newlines.
        UiWait.until("the revise printed", () -> printer.getPrinted().toString().contains("RUR"));
        String printed = String.join("\n", printer.getPrinted());
        // The report holds "Сверка итогов" (reconciliation), the app's terminal id and the sale as
        // "150.50 RUR".
        assertTrue(printed, printed.contains("Сверка итогов") && printed.contains(CashboxEmoneyApp.TERMINAL_ID)
                && printed.contains("150.50 RUR"));
        assertEquals(Collections.emptyList(), bankApp.getBatch());
        assertTrue(revise.isFinishing());
    }
}
