package com.melrinia.cashdesk.mobile.views.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import app.resources.ViewIds;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.UiWait;
import com.wellelia.paymentlibrary.PLMainActivity;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * BluePad-50 payment: the screen asks for the com.sccp.gpb.emv.MAKE_PAYMENT action, which the
 * payment library's own screen (PLMainActivity) serves in-app; its answer comes back to the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataphoneBluePadActivityTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /** Serves the screen's request with the library's screen, as the system would, and hands back its answer. */
    private static Intent serve(Activity screen) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ResolveInfo library = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request.intent, 0);
        assertEquals(PLMainActivity.class.getName(), library.activityInfo.name);
        Activity served = Robolectric.buildActivity(PLMainActivity.class,
                new Intent(request.intent).setClass(RuntimeEnvironment.getApplication(), PLMainActivity.class)).setup().get();
        UiWait.until("the library's answer", served::isFinishing);
        shadowOf(screen).receiveResult(request.intent, shadowOf(served).getResultCode(), shadowOf(served).getResultIntent());
        return request.intent;
    }

    @Test
    public void paymentWithoutPinpadShowsTheLibrarysRefusal() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataphoneBluePadActivity.class);
        intent.putExtra("amount", new BigDecimal("150.5"));
        intent.putExtra("id", "42");
        Activity screen = Robolectric.buildActivity(DataphoneBluePadActivity.class, intent).setup().get();

        // No pinpad is bonded, so the library refuses before it calls the bank.

        Intent sent = serve(screen);
        assertEquals("150.50", sent.getStringExtra("amount"));
        String output = ((TextView) screen.findViewById(ViewIds.outputView)).getText().toString();
        assertTrue(output, output.contains("Ошибка -1 (Не удалось подключиться к терминалу)"));
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.payButton).getVisibility());
    }
}
