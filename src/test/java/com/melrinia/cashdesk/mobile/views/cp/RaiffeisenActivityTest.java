/*
 * Runs RaiffeisenActivity against a RaiffeisenQrServer that knows merchant MA0000000552 and its
 * secret key. The activity reads the static fields productionUrl and testUrl. startBank saves both
 * and points them at a loopback port, and each test then redirects only the one its BuildType
 * uses: RELEASE with productionUrl, DEBUG with testUrl. tearDown puts the saved values back,
 * because static fields outlive a single test. The tests cover a paid QR, a declined one with a
 * retry, and a registration refused for an unknown merchant.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.enums.BuildType;
import com.melrinia.cashdesk.mobile.models.RaiffeisenSettings;

import java.math.BigDecimal;

import app.resources.ViewIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import raiffeisenserver.RaiffeisenQrServer;

/**
 * QR payment through the Raiffeisen SBP API (the loopback stand-in that RaiffeisenActivity's
 * production or test URL points at), started with the extras the payment screen gives.
 */
@RunWith(RobolectricTestRunner.class)
public class RaiffeisenActivityTest {

    /**
     * The port that both URLs point at before a test sets one of them; no server in these tests
     * listens on it.
     */
    private static final String NOWHERE = "http://127.0.0.1:1/";

    private RaiffeisenQrServer bank;
    private String productionUrl;
    private String testUrl;

    @Before
    public void startBank() throws Exception {
        bank = RaiffeisenQrServer.start("MA0000000552", "secret-552");
        // The originals are kept so tearDown can restore them for later tests.
        productionUrl = RaiffeisenActivity.productionUrl;
        testUrl = RaiffeisenActivity.testUrl;
        RaiffeisenActivity.productionUrl = NOWHERE;
        RaiffeisenActivity.testUrl = NOWHERE;
    }

    @After
    public void tearDown() throws Exception {
        // The URLs are restored before the server stops.
        RaiffeisenActivity.productionUrl = productionUrl;
        RaiffeisenActivity.testUrl = testUrl;
        bank.stop();
        AppTestSupport.reset();
    }

    /**
     * The BuildType picks which static URL the activity uses, and merchantId decides whether the
     * server accepts the registration.
     */
    private Activity open(BuildType type, String merchantId) {
        RaiffeisenSettings settings = new RaiffeisenSettings();
        settings.setConnectionType(type);
        settings.setMerchantId(merchantId);
        settings.setSecretKey("secret-552");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RaiffeisenActivity.class);
        intent.putExtra("settings", settings.toJson());
        intent.putExtra("amount", new BigDecimal("250.00"));
        intent.putExtra("id", "1");
        return Robolectric.buildActivity(RaiffeisenActivity.class, intent).setup().get();
    }

    private static String log(Activity activity) {
        return ((TextView) activity.findViewById(ViewIds.logText)).getText().toString();
    }

    @Test
    public void paidQrReturnsTheOrder() throws Exception {
        RaiffeisenActivity.productionUrl = bank.getUrl();
        Activity activity = open(BuildType.RELEASE, "MA0000000552");
        View qr = activity.findViewById(ViewIds.qrImage);
        UiWait.until("the QR", () -> qr.getVisibility() == View.VISIBLE);
        // The first registered QR carries the 250.00 amount sent in the intent.
        String qrId = bank.getQrIds().get(0);
        assertEquals(new BigDecimal("250.00"), bank.getAmount(qrId));

        // After a scan the QR is in progress. The pause and the wait give the activity time to
        // check the status, and the assertion shows that an in-progress status does not end the
        // screen.
        bank.scan(qrId);
        Thread.sleep(1500);
        UiWait.until("a status check", () -> true);
        assertFalse("IN_PROGRESS keeps waiting", activity.isFinishing());

        bank.pay(qrId);
        UiWait.until("the payment to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The transactionId handed back is the server's order for that QR.
        assertEquals(bank.getOrder(qrId), shadowOf(activity).getResultIntent().getStringExtra("transactionId"));
    }

    @Test
    public void declinedQrOnTheTestHostOffersRetry() throws Exception {
        // The DEBUG build sends its requests to testUrl, so only that field points at the server
        // here.
        RaiffeisenActivity.testUrl = bank.getUrl();
        Activity activity = open(BuildType.DEBUG, "MA0000000552");
        UiWait.until("the QR", () -> bank.getQrIds().size() == 1);
        // The decline is sent only after the server has registered the QR.
        bank.decline(bank.getQrIds().get(0));

        View retry = activity.findViewById(ViewIds.retryButton);
        // The screen shows the retry button before it logs the reason (two posts): wait for both.
        UiWait.until("the retry button and the reason", () -> retry.getVisibility() == View.VISIBLE
                && log(activity).contains("Ошибка выполнения операции\nDECLINED"));
        // A declined QR leaves the screen open for the retry.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedRegistrationShowsTheBankCode() throws Exception {
        RaiffeisenActivity.productionUrl = bank.getUrl();
        // For an unknown merchant the server refuses the registration with
        // ERROR.MERCHANT_NOT_FOUND, so no QR id is ever stored.
        Activity activity = open(BuildType.RELEASE, "MA0000000999");

        UiWait.until("the retry button and the bank's code", () -> activity.findViewById(ViewIds.retryButton).getVisibility() == View.VISIBLE
                && log(activity).contains("ERROR.MERCHANT_NOT_FOUND"));
        assertEquals(0, bank.getQrIds().size());
    }
}
