/*
 * Drives MultiposActivity, set up for a SkyPos terminal over Bluetooth, through a declined card
 * payment, an approved retry and then a day close whose slip goes to a network printer. setUp
 * bonds a Robolectric Bluetooth device under the name that open() writes into the settings JSON.
 * tearDown stops the printer and resets app state. Cards are presented to the terminal that
 * SkyPosDeviceFactory.getCreated() returns, always after open() has started the activity.
 */
package com.melrinia.cashdesk.mobile.views.cp.sky_tech;

import static org.junit.Assert.assertEquals;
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

import com.crestwavetech.multipos.Mode;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.models.ElnoDexConnectionType;
import com.melrinia.cashdesk.mobile.models.ElnoDexDriver;
import com.melrinia.cashdesk.mobile.models.ElnoDexSettings;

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
import org.robolectric.android.controller.ActivityController;

import skypos.SkyPosDeviceFactory;

/**
 * Payment and day close on a MultiPOS terminal speaking SkyPos over Bluetooth (the terminal
 * library's stand-in, paired under the configured name); the day close slip is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiposActivityTest {

    private NetworkPrinterServer printer;

    @Before
    public void setUp() throws Exception {
        // Granted first so the activity's Bluetooth calls are not refused for lack of the runtime
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        // Matches setDevice("SkyPos-01") in open(), which is how the settings name this terminal.
        shadowOf(terminal).setName("SkyPos-01");
        shadowOf(adapter).setBondedDevices(Collections.singleton(terminal));
        // Kept in a field so tearDown can stop it and the day close can be checked against what it
        // printed.
        printer = Desk.useNetworkPrinter();
    }

    @After
    public void tearDown() throws Exception {
        printer.stop();
        AppTestSupport.reset();
    }

    /**
     * With settlement false the extra is left out rather than set to false; a null amount is still
     * put as an extra.
     */
    private ActivityController<MultiposActivity> open(BigDecimal amount, boolean settlement) {
        ElnoDexSettings settings = new ElnoDexSettings();
        settings.setDriver(ElnoDexDriver.MULTIPOS);
        settings.setMode(Mode.SKYPOS);
        settings.setConnectionType(ElnoDexConnectionType.BLUETOOTH);
        settings.setDevice("SkyPos-01");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiposActivity.class);
        intent.putExtra("settings", settings.toJson());
        intent.putExtra("amount", amount);
        intent.putExtra("id", "1");
        if (settlement) intent.putExtra("settlement", true);
        return Robolectric.buildActivity(MultiposActivity.class, intent).setup();
    }

    @Test
    public void declinedPaymentIsRetriedThenDayCloseIsPrinted() throws Exception {
        ActivityController<MultiposActivity> payment = open(new BigDecimal("150.50"), false);
        Activity activity = payment.get();
        // 100.00 is below the 150.50 asked, so the terminal declines for lack of funds and the
        // retry button appears.
        SkyPosDeviceFactory.getCreated().presentCard(new BigDecimal("100.00"));
        View retry = activity.findViewById(ViewIds.retry_button);
        UiWait.until("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        String log = ((TextView) activity.findViewById(ViewIds.log_text)).getText().toString();
        // The log text doubles as the failure message, so a mismatch shows what was logged.
        assertTrue(log, log.contains("Ошибка Недостаточно средств"));

        retry.performClick();
        // 200.00 covers 150.50, so the second attempt is approved and the activity finishes with
        // RESULT_OK.
        SkyPosDeviceFactory.getCreated().presentCard(new BigDecimal("200.00"));
        UiWait.until("the payment", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String slip = shadowOf(activity).getResultIntent().getStringExtra("slip");
        assertTrue(slip, slip.contains("СУММА: 150.50 RUB") && slip.contains("ОДОБРЕНО"));
        // The RRN printed on the slip must be the transactionId handed back to the caller.
        assertTrue(slip.contains("RRN: " + shadowOf(activity).getResultIntent().getStringExtra("transactionId")));
        // Only the approved 150.50 is in the batch; the declined attempt adds nothing.
        assertEquals(Collections.singletonList(new BigDecimal("150.50")), SkyPosDeviceFactory.getCreated().getBatch());
        // The payment screen is torn down before the day close screen opens.
        payment.pause().stop().destroy();

        // A null amount plus the settlement flag opens the day close instead of a payment.
        ActivityController<MultiposActivity> dayClose = open(null, true);
        UiWait.until("the day close printed", () -> printer.getPrinted().contains("ИТОГИ СОВПАЛИ"));
        // The printed total equals the single approved payment, 150.50.
        assertTrue(printer.getPrinted().toString(), printer.getPrinted().contains("ИТОГО: 150.50 RUB"));
        // Closing the day empties the terminal's batch.
        assertEquals(Collections.emptyList(), SkyPosDeviceFactory.getCreated().getBatch());
        assertTrue(dayClose.get().isFinishing());
        dayClose.pause().stop().destroy();
    }
}
