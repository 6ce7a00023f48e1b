/*
 * Robolectric tests that drive the PayMe card-payment setup form and the PayMe payment screen.
 * setUp signs in, grants the Bluetooth permissions and bonds one device. The settings test reads
 * that device's name back from the form and from the server. The purchase tests read its hardware
 * address from the slip. The purchase tests go through pay(), which stores the settings directly
 * and starts PayMeActivity. They differ only in whether the static PMEngine.cardBalance is set
 * below the amount. tearDown clears that static so a balance from one test cannot reach the next.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.resources.ViewIds;

import backend.BackendServer;

import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.PayMeSettings;
import com.melrinia.cashdesk.mobile.views.cp.PayMeActivity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import ru.elsatra.PMCore.PMEngine;

/**
 * PayMe: the reader's settings kept and shown again, and a purchase on the bonded reader (the
 * PMCore stand-in) with the slip it returns, or declined by the card.
 */
@RunWith(RobolectricTestRunner.class)
public class PayMeTest {

    /**
     * Device name given to the bonded reader; both the form's device field and the server's
     * "deviceNumber" are compared with it.
     */
    private static final String READER = "PayMe-0042";

    /**
     * Server returned by Desk.signIn; only the settings test queries it, for the saved card
     * terminals.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Desk.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // This address, not the name, is what the purchase slip prints on its "Терминал:" line.
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName(READER);
        // The bonded set holds just this one device, so it is the only reader the form can offer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(reader)));
    }

    @After
    public void tearDown() throws Exception {
        // cardBalance is static and outlives the test; only the declined test sets it (100.00), so
        // it is reset to null after every test.
        PMEngine.cardBalance = null;
        AppTestSupport.reset();
    }

    @Test
    public void settingsKeptAndShownAgain() throws Exception {
        Activity list = CardPaySystemsTest.openList();
        CardPaySystemsTest.addOfType(list, CardPaySystemType.PAY_ME.name);

        // A new setup first asks for Bluetooth; then the form shows the bonded PayMe reader.
        Thread.sleep(450);
        // Confirming the Bluetooth request is what lets the form appear; without the click the
        // wait on the next line never ends.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.okButton).performClick();
        UiWait.until("the form", () -> list.findViewById(ViewIds.paymeForm).getVisibility() == View.VISIBLE);
        assertEquals(READER, CardPaySystemsTest.field(list, ViewIds.inputPaymeDevice));
        CardPaySystemsTest.type(list, ViewIds.inputPaymeLogin, "79991234567");
        CardPaySystemsTest.type(list, ViewIds.inputPaymePassword, "p4ss");
        CardPaySystemsTest.type(list, ViewIds.inputPaymeToken, "tok-1");
        CardPaySystemsTest.type(list, ViewIds.inputPaymeAppName, "Касса");
        // The fields read below come from the reopened form, so they check the stored values
        // rather than the text just typed.
        CardPaySystemsTest.saveAndReopen(list, CardPaySystemType.PAY_ME);

        assertEquals("79991234567", CardPaySystemsTest.field(list, ViewIds.inputPaymeLogin));
        assertEquals("p4ss", CardPaySystemsTest.field(list, ViewIds.inputPaymePassword));
        assertEquals("tok-1", CardPaySystemsTest.field(list, ViewIds.inputPaymeToken));
        assertEquals("Касса", CardPaySystemsTest.field(list, ViewIds.inputPaymeAppName));
        assertEquals(READER, CardPaySystemsTest.field(list, ViewIds.inputPaymeDevice));
        // The terminal reaches the server asynchronously; the wait requires exactly one entry
        // before the first entry is read.
        UiWait.until("terminal on the server", () -> backend.getCardTerminals().size() == 1);
        assertEquals(READER, backend.getCardTerminals().get(0).get("deviceNumber").getAsString());
    }

    /** Stores the PayMe system and opens its screen with the extras the payment screen gives. */
    private Activity pay(BigDecimal amount) throws Exception {
        PayMeSettings settings = new PayMeSettings();
        settings.setLogin("79991234567");
        settings.setPassword("p4ss");
        settings.setToken("tok-1");
        settings.setAppName("Касса");
        settings.setDevice(READER);
        // The JSON carries the same values the settings test types by hand, so PayMeActivity finds
        // a configured system without going through the form.
        Desk.cardPaySystem(CardPaySystemType.PAY_ME, settings.toJson());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayMeActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("id", "7");
        return Screens.start(intent);
    }

    @Test
    public void purchaseReturnsTheSlip() throws Exception {
        // 150.50 is printed in the slip as "150,50", with a comma as the decimal separator.
        Activity activity = pay(new BigDecimal("150.50"));

        // The result code and intent are read only after the activity is finishing, once it has
        // set them.
        UiWait.until("the purchase to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Only the presence of a transaction id is checked, not its value.
        assertNotNull(result.getStringExtra("transactionId"));
        String slip = result.getStringExtra("slip");
        assertTrue(slip, slip.contains("Терминал:      00:11:22:33:44:55\n"));
        assertTrue(slip, slip.contains("Сумма (Руб):\n             150,50"));
        assertTrue(slip, slip.contains("ОДОБРЕНО"));
    }

    @Test
    public void declinedPurchaseShowsTheReasonAndRetry() throws Exception {
        // A balance of 100.00 is below the 150.50 purchase, so the card declines it.
        PMEngine.cardBalance = new BigDecimal("100.00");
        Activity activity = pay(new BigDecimal("150.50"));

        View retry = activity.findViewById(ViewIds.retry_button);
        // The retry button becomes visible on failure; waiting for it ensures the log text below
        // is complete.
        UiWait.until("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        String log = ((TextView) activity.findViewById(ViewIds.log_text)).getText().toString();
        // The log holds exactly two newline-terminated lines: the transaction error and the card's
        // reason.
        assertEquals("Ошибка при совершении транзакции\nНедостаточно средств\n", log);
        // Unlike a successful purchase, a decline keeps the screen open so the cashier can retry.
        assertFalse(activity.isFinishing());
    }
}
