/*
 * Runs the payment library's PLMainActivity in-process against a BluePadHostServer on loopback as
 * the bank host, with a bonded Bluetooth device named PP0001 as the pinpad. serve() is the core:
 * it launches PLMainActivity with a request intent, waits for it to finish and returns its result
 * intent. Tests inspect that result directly or feed it back to a calling screen through pay() and
 * answer(). terminalSetUp registers terminal T0000001 under merchant M000000000001 both at the
 * host and in LocalStateStore. host.getRequests() lists each exchange with the host as a number
 * and an id, so tests check both the order of exchanges and that none happened.
 */
package com.wellelia.paymentlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.ViewIds;

import bluepadhost.BluePadHostServer;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.CardPaySystemsTest;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.views.CpsListActivity;
import com.melrinia.cashdesk.mobile.views.cp.DataphoneBluePadActivity;

import java.math.BigDecimal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pinpad.PinpadSession;

/**
 * BluePad-50: the payment library's screen (PLMainActivity) serving the com.sccp.gpb.emv.* actions
 * in-app, as the BluePad payment screen, the Dataphone settings and the reports send them, over
 * the bonded pinpad (the pinpad stand-in) and the bank host (the loopback host stand-in the
 * library's host setting points at).
 */
@RunWith(RobolectricTestRunner.class)
public class PLMainActivityTest {

    /**
     * Bank host on loopback, restarted for each test and stopped in tearDown.
     */
    private BluePadHostServer host;

    @Before
    public void setUp() throws Exception {
        host = BluePadHostServer.start();
        // A static override that points the library's HttpService at the loopback host; it is
        // cleared in tearDown so it does not carry into other tests.
        HttpService.hostOverride = host.getUrl();
        // Both permissions are granted so the library can reach the bonded pinpad.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice pinpad = ShadowBluetoothDevice.newInstance("00:12:6F:00:00:01");
        shadowOf(pinpad).setName("PP0001");
        // The pinpad is the only bonded device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(pinpad)));
    }

    @After
    public void tearDown() throws Exception {
        HttpService.hostOverride = null;
        host.stop();
        AppTestSupport.reset();
    }

    private static Intent serve(Intent request) throws Exception {
        // Robolectric hands out one Bluetooth socket for all links; each link to the pinpad gets a
        // new one, as on a device.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        // setClass retargets the request itself, keeping its action and extras; callers that must
        // keep their recorded intent pass a copy.
        Activity library = Robolectric.buildActivity(PLMainActivity.class,
                request.setClass(RuntimeEnvironment.getApplication(), PLMainActivity.class)).setup().get();
        // The library answers by finishing with a result, so wait for that.
        UiWait.until("the library's answer", library::isFinishing);
        // Every answer comes back as RESULT_OK, refusals included; outcomes are read from extras
        // such as transaction_response_code.
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        return shadowOf(library).getResultIntent();
    }

    /** The terminal as its settings load leaves it, registered with the bank. */
    private void terminalSetUp() {
        // Registered at the host and in the local store with the same terminal and merchant ids.
        host.addTerminal("M000000000001", "T0000001");
        LocalStateStore store = new LocalStateStore(RuntimeEnvironment.getApplication());
        // Loaded and then saved, so settings other than the two ids keep their values.
        TerminalConfig config = store.loadSettings();
        config.terminalId = "T0000001";
        config.merchantId = "M000000000001";
        store.saveSettings(config);
    }

    @Test
    public void reconciliationMatchesTheTotalsAndGivesTheSlip() throws Exception {
        terminalSetUp();
        // Two approved operations of 1000.00 and 500.00, then a third of 300.00 with response code
        // 51 and no authorization code.
        host.addOperation("T0000001", 200, "1000.00", "220070******1234", "123456", "000000000001", "0", "261215100000");
        host.addOperation("T0000001", 200, "500.00", "220070******5678", "654321", "000000000002", "0", "261215110000");
        host.addOperation("T0000001", 200, "300.00", "220070******9012", "", "000000000003", "51", "261215120000");
        Intent result = serve(new Intent("com.sccp.gpb.emv.RECONCILIATION"));
        assertEquals("000", result.getStringExtra("transaction_response_code"));
        // Only the approved operations count: 1000.00 + 500.00 = 1500.00 on both sides, so the
        // difference is 0.00.
        assertEquals("1500.00", result.getStringExtra("reconciliation_summary_local"));
        assertEquals("1500.00", result.getStringExtra("reconciliation_summary_bank"));
        assertEquals("0.00", result.getStringExtra("reconciliation_summary_difference"));
        String slip = result.getStringExtra("slip");
        assertTrue(slip, slip.contains("СВЕРКА ИТОГОВ"));
        // One reconciliation means these three exchanges with the host, in this order.
        assertEquals(Arrays.asList("1200 T0000001", "520 T0000001", "1700 T0000001"), host.getRequests());
    }

    @Test
    public void paymentWithAnAmountThatIsNoNumberIsRefusedWithoutGoingToTheBank() throws Exception {
        terminalSetUp();
        // A comma decimal is not a number to the library, so it answers -1 with Invalid amount and
        // the host gets no request.
        Intent result = serve(new Intent("com.sccp.gpb.emv.MAKE_PAYMENT").putExtra("amount", "150,50"));
        assertEquals("-1", result.getStringExtra("transaction_response_code"));
        assertEquals("Invalid amount", result.getStringExtra("error_description"));
        assertTrue(host.getRequests().isEmpty());
    }

    /**
     * Opens the BluePad payment screen with the extras a sale's payment screen gives, serves its
     * request with the library's screen, as the system resolves it, and hands back the answer.
     */
    private static Activity pay(String amount) throws Exception {
        // Extras as a sale's payment screen gives them: a BigDecimal amount and an id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataphoneBluePadActivity.class);
        intent.putExtra("amount", new BigDecimal(amount));
        intent.putExtra("id", "42");
        Activity screen = Robolectric.buildActivity(DataphoneBluePadActivity.class, intent).setup().get();
        // The screen sends its request during setup, so it is already recorded without waiting.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Resolving the request as the system would shows that the manifest routes this action to
        // PLMainActivity.
        ResolveInfo library = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request.intent, 0);
        assertEquals(PLMainActivity.class.getName(), library.activityInfo.name);
        // Served from a copy because serve() retargets its argument, while receiveResult needs the
        // intent as it was recorded.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, serve(new Intent(request.intent)));
        return screen;
    }

    @Test
    public void paymentApprovedReturnsTheSlip() throws Exception {
        terminalSetUp();
        // The card the pinpad reads during the payment.
        PinpadSession.insertCard("2200700000001234");
        // The amount 150.5 comes out with two decimals, as 150.50 on the slip and in the batch.
        Activity screen = pay("150.5");

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("1", result.getStringExtra("transactionId"));
        String slip = result.getStringExtra("slip");
        assertTrue(slip, slip.contains("150.50"));
        // The first entry of the host batch carries the amount as 150.50.
        assertEquals("150.50", host.getBatch("T0000001").get(0).get(1));
        assertEquals("0", host.getBatch("T0000001").get(0).get(6));
    }

    @Test
    public void paymentDeclinedByTheBankShowsTheCodeAndPayAgain() throws Exception {
        terminalSetUp();
        // A 100.00 balance cannot cover 150.50, so the bank declines with code 51.
        host.setCardBalance(new BigDecimal("100.00"));
        PinpadSession.insertCard("2200700000001234");
        Activity screen = pay("150.5");

        String output = ((TextView) screen.findViewById(ViewIds.outputView)).getText().toString();
        assertEquals("Ошибка 51 (Недостаточно средств)\n", output);
        // After a decline the screen shows the code with its meaning, keeps the pay button visible
        // and stays open for another attempt.
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.payButton).getVisibility());
        assertFalse(screen.isFinishing());
    }

    /** Serves the next request the screen sends and hands the library's answer back to it. */
    private static void answer(Activity screen) throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // Polls until the screen has sent its next request for result.
        UiWait.until("a request to the library", () -> (request[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        shadowOf(screen).receiveResult(request[0].intent, Activity.RESULT_OK, serve(new Intent(request[0].intent)));
    }

    @Test
    public void paymentRefusedOnARootedDevice() throws Exception {
        terminalSetUp();
        // With test-keys build tags the device counts as rooted, so the payment is refused with -1
        // before any host request.
        ShadowBuild.setTags("test-keys");
        Activity screen = pay("150.5");

        String output = ((TextView) screen.findViewById(ViewIds.outputView)).getText().toString();
        assertEquals("Ошибка -1 (Устройство имеет root доступ)\n", output);
        assertTrue(host.getRequests().isEmpty());
    }

    /**
     * The Dataphone settings for a BluePad-50: the merchant picked from those the bank gives the
     * pinpad, then connect loads the terminal's settings, signs on and opens the day.
     */
    @Test
    public void settingsScreenPicksTheMerchantThenLoadsSignsOnAndOpensTheDay() throws Exception {
        // Signs in as a cashier, who opens the card pay systems list.
        Desk.cashier();
        // The host gives pinpad PP50-00012345 two merchants, M000000000001 and M000000000002, each
        // with a name.
        host.addPinpad("PP50-00012345", "M000000000001", "Кафе", "M000000000002", "Магазин");
        // Only the second merchant has a terminal, T0000002.
        host.addTerminal("M000000000002", "T0000002");
        // An operation already sits in T0000002's batch; opening the day must leave the batch
        // empty.
        host.addOperation("T0000002", 200, "1000.00", "220070******1234", "123456", "000000000001", "0", "261215100000");
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), CpsListActivity.class));
        CardPaySystemsTest.addOfType(list, CardPaySystemType.DATAPHONE.name);
        // Picks the BluePad-50 model in the type field.
        Desk.pick(list.findViewById(resources.R.id.typeLayout), "mPos BluePad-50");

        Thread.sleep(450);
        list.findViewById(resources.R.id.merchantIdsButton).performClick();
        // One library request yields the merchant list, shown as a dialog.
        answer(list);
        ListView merchants = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("M000000000001", merchants.getAdapter().getItem(0).toString());
        // Position 1 is M000000000002, the merchant that has a terminal.
        merchants.performItemClick(merchants.getChildAt(1), 1, 1);
        assertEquals("M000000000002", CardPaySystemsTest.field(list, resources.R.id.merchantIdLayout));

        Thread.sleep(450);
        list.findViewById(resources.R.id.connectButton).performClick();
        // Connect leads to three library requests, each served by one answer() call.
        answer(list);
        answer(list);
        answer(list);
        // Success is read from the latest dialog's text, which must carry response code 000.
        UiWait.until("the success message", () -> UiWait.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Код ответа: 000"));
        // The pinpad's container, the terminal of the chosen merchant and its session key are kept;
        // the day opened starts a new batch.
        TerminalConfig config = new LocalStateStore(RuntimeEnvironment.getApplication()).loadSettings();
        // The client key equals the container the host holds for the pinpad.
        assertArrayEquals(host.getContainer("PP50-00012345"), config.clientKey);
        assertEquals("T0000002", config.terminalId);
        assertEquals("M000000000002", config.merchantId);
        // The name the host gave with the chosen merchant becomes the first key id.
        assertEquals("Магазин", config.keyIds[0]);
        assertArrayEquals(host.getSessionKey("T0000002"), config.sessionKey);
        assertTrue(host.getBatch("T0000002").isEmpty());
        // The exchanges in order: one for the pinpad, then the terminal's, with the same 1700
        // exchange following each of 801, 800 and 802.
        assertEquals(Arrays.asList("1800 PP50-00012345", "1120 T0000002", "801 T0000002", "1700 T0000002",
                "800 T0000002", "1700 T0000002", "802 T0000002", "1700 T0000002"), host.getRequests());
    }
}
