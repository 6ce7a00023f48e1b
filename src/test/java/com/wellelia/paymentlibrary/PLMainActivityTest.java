package com.wellelia.paymentlibrary;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void signOnChecksTheLinkWithTheBank() throws Exception {
        host.addTerminal("M000000000001", "T0000001");
        // The terminal as its settings load leaves it.
        LocalStateStore store = new LocalStateStore(RuntimeEnvironment.getApplication());
        TerminalConfig config = store.loadSettings();
        config.terminalId = "T0000001";
        config.merchantId = "M000000000001";
        store.saveSettings(config);

        Intent result = serve(new Intent("com.sccp.gpb.emv.SIGN_ON"));
        assertEquals("000", result.getStringExtra("transaction_response_code"));
        assertEquals(Arrays.asList("800 T0000001", "1700 T0000001"), host.getRequests());
    }
}
