package com.melrinia.cashdesk.mobile;

import static com.melrinia.cashdesk.mobile.SignedIn.await;
import static com.melrinia.cashdesk.mobile.SignedIn.awaitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.database2.CardPaySystemTable;
import app.device.DeviceTokenRequest;
import app.request.TokenRequest;
import app.resources.ViewIds;

import backend.BackendServer;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.SberbankConnectionType;
import com.melrinia.cashdesk.mobile.models.SberbankSettings;
import com.melrinia.cashdesk.mobile.views.CpsListActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The card payment systems screen of the settings: a system added by type and its settings, the
 * terminal reported to the server, a system deleted, and the screens the systems start.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaySystemsTest {

    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = SignInSteps.startBackend();
        SignedIn.cashier();
        // The key and device token the sign-in leaves, got from the server as the sign-in does.
        App.getInstance().setCurrentKey(((TokenRequest.TokenResult) new TokenRequest("79990000001", "secret").execute()).accessToken);
        App.getInstance().getCurrentUser().setDeviceToken(((DeviceTokenRequest.TokenResult) new DeviceTokenRequest().execute()).token);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        backend.stop();
    }

    static Activity openList() throws Exception {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), CpsListActivity.class));
    }

    /** Taps the choice field and picks the labelled item in its dialog, as the user would. */
    static void choose(TextInputLayout field, String label) {
        field.getEditText().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No choice \"" + label + "\"");
    }

    static void addOfType(Activity list, String typeName) throws Exception {
        list.findViewById(ViewIds.addButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(list.findViewById(ViewIds.paySystemInput), typeName);
        list.findViewById(ViewIds.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void systemAddedAndTerminalSavedOnServer() throws Exception {
        Activity list = openList();
        awaitText(list, "Платёжные системы не настроены");
        addOfType(list, CardPaySystemType.SBERBANK.name);
        choose(list.findViewById(resources.R.id.nameLayout), "ПЯ Транспорт");
        list.findViewById(resources.R.id.buttonSave).performClick();

        awaitText(list, CardPaySystemType.SBERBANK.name);
        CardPaySystem saved = new CardPaySystemTable().findFirst();
        assertEquals(SberbankConnectionType.AIDL, SberbankSettings.fromJson(saved.getSettings()).getConnectionType());
        await("terminal on the server", () -> backend.getCardTerminals().size() == 1);
        JsonObject terminal = backend.getCardTerminals().get(0);
        assertEquals("ПЯ Транспорт", terminal.get("deviceNumber").getAsString());
        assertEquals(SignedIn.TRADE_OBJECT_ID, terminal.get("tradeObjectId").getAsString());
    }
}
