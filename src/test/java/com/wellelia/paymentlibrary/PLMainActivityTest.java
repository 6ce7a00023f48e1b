package com.wellelia.paymentlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import bluepadhost.BluePadHostServer;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.UiWait;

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
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The BluePad-50 library's screen serving the com.sccp.gpb.emv.* actions over the bonded pinpad
 * (the pinpad stand-in) and the bank host (the loopback host stand-in the library's host setting
 * points at).
 */
@RunWith(RobolectricTestRunner.class)
public class PLMainActivityTest {

    private BluePadHostServer host;

    @Before
    public void setUp() throws Exception {
        host = BluePadHostServer.start();
        HttpService.hostOverride = host.getUrl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice pinpad = ShadowBluetoothDevice.newInstance("00:12:6F:00:00:01");
        shadowOf(pinpad).setName("PP0001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(pinpad)));
    }

    @After
    public void tearDown() throws Exception {
        HttpService.hostOverride = null;
        host.stop();
        AppTestSupport.reset();
    }

    private static Intent serve(Intent request) throws Exception {
        Activity library = Robolectric.buildActivity(PLMainActivity.class,
                request.setClass(RuntimeEnvironment.getApplication(), PLMainActivity.class)).setup().get();
        UiWait.until("the library's answer", library::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        return shadowOf(library).getResultIntent();
    }

    /** The terminal as its settings load leaves it, registered with the bank. */
    private void terminalSetUp() {
        host.addTerminal("M000000000001", "T0000001");
        LocalStateStore store = new LocalStateStore(RuntimeEnvironment.getApplication());
        TerminalConfig config = store.loadSettings();
        config.terminalId = "T0000001";
        config.merchantId = "M000000000001";
        store.saveSettings(config);
    }

    @Test
    public void signOnChecksTheLinkWithTheBank() throws Exception {
        terminalSetUp();
        Intent result = serve(new Intent("com.sccp.gpb.emv.SIGN_ON"));
        assertEquals("000", result.getStringExtra("transaction_response_code"));
        assertEquals(Arrays.asList("800 T0000001", "1700 T0000001"), host.getRequests());
    }

    @Test
    public void cutoverOpensANewDay() throws Exception {
        terminalSetUp();
        host.addOperation("T0000001", 200, "1000.00", "220070******1234", "123456", "000000000001", "0", "261215100000");
        Intent result = serve(new Intent("com.sccp.gpb.emv.CUTOVER"));
        assertEquals("000", result.getStringExtra("transaction_response_code"));
        assertEquals(Arrays.asList("802 T0000001", "1700 T0000001"), host.getRequests());
        assertTrue(host.getBatch("T0000001").isEmpty());
    }

    @Test
    public void reconciliationMatchesTheTotalsAndGivesTheSlip() throws Exception {
        terminalSetUp();
        host.addOperation("T0000001", 200, "1000.00", "220070******1234", "123456", "000000000001", "0", "261215100000");
        host.addOperation("T0000001", 200, "500.00", "220070******5678", "654321", "000000000002", "0", "261215110000");
        host.addOperation("T0000001", 200, "300.00", "220070******9012", "", "000000000003", "51", "261215120000");
        Intent result = serve(new Intent("com.sccp.gpb.emv.RECONCILIATION"));
        assertEquals("000", result.getStringExtra("transaction_response_code"));
        assertEquals("1500.00", result.getStringExtra("reconciliation_summary_local"));
        assertEquals("1500.00", result.getStringExtra("reconciliation_summary_bank"));
        assertEquals("0.00", result.getStringExtra("reconciliation_summary_difference"));
        String slip = result.getStringExtra("slip");
        assertTrue(slip, slip.contains("СВЕРКА ИТОГОВ"));
        assertEquals(Arrays.asList("1200 T0000001", "520 T0000001", "1700 T0000001"), host.getRequests());
    }

    @Test
    public void merchantIdsOfThePinpadOffered() throws Exception {
        host.addPinpad("PP50-00012345", "M000000000001", "Кафе", "M000000000002", "Магазин");
        Intent result = serve(new Intent("com.sccp.gpb.emv.REQUEST_AVAILABLE_MERCHANT_IDS"));
        assertEquals("000", result.getStringExtra("transaction_response_code"));
        assertEquals(Arrays.asList("M000000000001;Кафе", "M000000000002;Магазин"),
                result.getStringArrayListExtra("available_merchant_ids"));
        // The pinpad's client container is fetched from the initialisation server first.
        assertArrayEquals(host.getContainer("PP50-00012345"),
                new LocalStateStore(RuntimeEnvironment.getApplication()).loadSettings().clientKey);
    }

    @Test
    public void terminalSettingsLoadedForTheChosenMerchant() throws Exception {
        host.addPinpad("PP50-00012345", "M000000000001", "Кафе", "M000000000002", "Магазин");
        host.addTerminal("M000000000002", "T0000002");
        Intent result = serve(new Intent("com.sccp.gpb.emv.UPDATE_TERMINAL_SETTINGS").putExtra("MID", "M000000000002"));
        assertEquals("000", result.getStringExtra("transaction_response_code"));
        TerminalConfig config = new LocalStateStore(RuntimeEnvironment.getApplication()).loadSettings();
        assertEquals("T0000002", config.terminalId);
        assertEquals("M000000000002", config.merchantId);
        assertEquals("Магазин", config.keyIds[0]);
        assertArrayEquals(host.getSessionKey("T0000002"), config.sessionKey);
        assertEquals(Arrays.asList("1120 T0000002", "801 T0000002", "1700 T0000002"), host.getRequests());
    }
}
