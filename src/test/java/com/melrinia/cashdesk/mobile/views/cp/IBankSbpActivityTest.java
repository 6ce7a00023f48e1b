/*
 * Drives IBankSbpActivity against an IbankSbpServer started for each test with token tok-1 and
 * device dev-7. open builds the settings JSON from that token, the given device id, an account and
 * the server's URL, and passes it with amount 99.90 and id 1. The activity registers a QR with the
 * server and shows it. The tests then pay or refuse that QR on the server side and check the
 * activity's result, log and retry button. The server's list of QR ids grows with each
 * registration, so index 0 is the first QR and index 1 the one made by a retry.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.models.IbankSbpSettings;

import ibanksbpserver.IbankSbpServer;

import java.math.BigDecimal;

import app.resources.ViewIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * QR payment through the iBank SBP module (the loopback stand-in at the provider's url), started
 * with the extras the payment screen gives.
 */
@RunWith(RobolectricTestRunner.class)
public class IBankSbpActivityTest {

    private IbankSbpServer bank;

    @Before
    public void startBank() throws Exception {
        // Registration succeeds for this token and device pair; opening with the device id
        // dev-unknown is refused, as the last test shows.
        bank = IbankSbpServer.start("tok-1", "dev-7");
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped before AppTestSupport.reset runs.
        bank.stop();
        AppTestSupport.reset();
    }

    /**
     * Only the device id varies between tests; the token always matches the server's, so the
     * device alone decides whether the server accepts the registration.
     */
    private Activity open(String deviceId) {
        IbankSbpSettings settings = new IbankSbpSettings();
        settings.setToken("tok-1");
        settings.setDeviceId(deviceId);
        settings.setAccount("40702810000000000001");
        // The activity sends its requests to this test's server, not to any fixed address.
        settings.setBaseUrl(bank.getUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IBankSbpActivity.class);
        intent.putExtra("settings", settings.toJson());
        intent.putExtra("amount", new BigDecimal("99.90"));
        intent.putExtra("id", "1");
        return Robolectric.buildActivity(IBankSbpActivity.class, intent).setup().get();
    }

    private static String log(Activity activity) {
        return ((TextView) activity.findViewById(ViewIds.logText)).getText().toString();
    }

    @Test
    public void paidQrReturnsTheOperation() throws Exception {
        Activity activity = open("dev-7");
        View qr = activity.findViewById(ViewIds.qrImage);
        // A visible QR image means registration has finished, so the server already holds one QR
        // id whose stored amount equals the 99.90 passed in the intent.
        UiWait.until("the QR", () -> qr.getVisibility() == View.VISIBLE);
        assertEquals(new BigDecimal("99.90"), bank.getAmount(bank.getQrcIds().get(0)));

        // pay returns the operation id that the activity must hand back as its transactionId
        // extra.
        String operId = bank.pay(bank.getQrcIds().get(0));
        UiWait.until("the payment to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(operId, shadowOf(activity).getResultIntent().getStringExtra("transactionId"));
        assertTrue(log(activity).contains("ОДОБРЕНО"));
    }

    @Test
    public void refusedQrIsRejectedAndRetryRegistersANewOne() throws Exception {
        Activity activity = open("dev-7");
        // This waits on the server's list rather than on the image, so the refusal is sent only
        // after the QR exists.
        UiWait.until("the QR", () -> bank.getQrcIds().size() == 1);
        bank.refuse(bank.getQrcIds().get(0));

        View retry = activity.findViewById(ViewIds.retryButton);
        UiWait.until("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        // After a refusal the log begins with a blank line and "ОТКАЗАНО" (declined), carries the
        // operation error text, and the QR image is hidden.
        assertTrue(log(activity), log(activity).startsWith("\nОТКАЗАНО\n"));
        assertTrue(log(activity), log(activity).contains("Ошибка выполнения операции"));
        assertEquals(View.GONE, activity.findViewById(ViewIds.qrImage).getVisibility());

        // The retry registers a second QR, index 1 in the server's list, and paying that one
        // finishes the activity.
        retry.performClick();
        UiWait.until("a second QR", () -> bank.getQrcIds().size() == 2);
        bank.pay(bank.getQrcIds().get(1));
        UiWait.until("the payment to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void bankErrorCodeIsShownWithItsText() throws Exception {
        // With an unregistered device the server answers code 3, shown with its text "Устройство
        // не зарегистрировано" (device not registered), and no QR is ever registered.
        Activity activity = open("dev-unknown");

        UiWait.until("the refusal", () -> activity.findViewById(ViewIds.retryButton).getVisibility() == View.VISIBLE);
        assertTrue(log(activity), log(activity).contains("Код ответа 3: Устройство не зарегистрировано"));
        assertEquals(0, bank.getQrcIds().size());
    }
}
