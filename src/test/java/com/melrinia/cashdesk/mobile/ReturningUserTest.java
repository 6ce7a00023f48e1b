package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.database2.UserDao;

import backend.BackendServer;

import com.google.android.material.navigation.NavigationView;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.views.EnterActivity;
import com.melrinia.cashdesk.mobile.views.OrganizationInfoActivity;
import com.melrinia.cashdesk.mobile.views.PinEnterActivity;
import com.melrinia.cashdesk.mobile.views.TaxiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resources.R;

/**
 * A returning user picks a stored account from the list on start: with its PIN, or with one tap
 * when it has none, signs in against the server (offline when it can't be reached) and reaches the
 * organization's trade objects; a wrong PIN is refused; an account is removed from the device; a
 * key the server refuses sends the user back to the list. An external app starts the app with PIN
 * and token and lands in the shift of the trade object it names.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

    private static final String TRADE_OBJECT = "Автобус А 123 ВС 77";

    private BackendServer backend;
    private final ScreenDriver screens = new ScreenDriver();

    @Before
    public void setUp() throws Exception {
        backend = ScreenDriver.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        screens.close();
        backend.stop();
        AppTestSupport.reset();
    }

    private RecyclerView.ViewHolder firstAccount() throws InterruptedException {
        screens.screen(EnterActivity.class);
        screens.text("Пётр Иванов");
        RecyclerView list = (RecyclerView) screens.view(R.id.recycler);
        return list.findViewHolderForAdapterPosition(0);
    }

    private void enterPin(String pin) throws InterruptedException {
        screens.screen(PinEnterActivity.class);
        for (char digit : pin.toCharArray()) {
            screens.text(String.valueOf(digit)).performClick();
        }
    }

    @Test
    public void pinSignsInAndOpensTradeObjects() throws Exception {
        ScreenDriver.storeAccount("2580");
        screens.launch(null);
        firstAccount().itemView.performClick();

        enterPin("2580");

        screens.screen(OrganizationInfoActivity.class);
        screens.text(TRADE_OBJECT);
        assertEquals("1001", App.getInstance().getCurrentUser().getId());
    }

    @Test
    public void pinSignsInOfflineWhenServerIsUnreachable() throws Exception {
        ScreenDriver.storeAccount("2580");
        backend.stop();
        screens.launch(null);
        firstAccount().itemView.performClick();

        enterPin("2580");

        screens.screen(OrganizationInfoActivity.class);
        screens.text(TRADE_OBJECT);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        ScreenDriver.storeAccount("2580");
        screens.launch(null);
        firstAccount().itemView.performClick();

        enterPin("1111");

        screens.text("Неверный пин-код");
        assertTrue(screens.current() instanceof PinEnterActivity);
        assertFalse(screens.shows(TRADE_OBJECT));
    }

    @Test
    public void accountWithoutPinSignsInWithOneTap() throws Exception {
        ScreenDriver.storeAccount(null);
        screens.launch(null);

        firstAccount().itemView.performClick();

        screens.screen(OrganizationInfoActivity.class);
        screens.text(TRADE_OBJECT);
    }

    @Test
    public void longPressRemovesAccount() throws Exception {
        ScreenDriver.storeAccount("2580");
        screens.launch(null);

        firstAccount().itemView.performLongClick();
        screens.confirmDialog();

        screens.view(R.id.empty_view);
        assertFalse(screens.shows("Пётр Иванов"));
        assertEquals(0, new UserDao().count());
    }

    @Test
    public void pinScreenRemovesAccount() throws Exception {
        ScreenDriver.storeAccount("2580");
        screens.launch(null);
        firstAccount().itemView.performClick();
        screens.screen(PinEnterActivity.class);

        screens.text("Удалить").performClick();
        screens.confirmDialog();

        screens.screen(EnterActivity.class);
        screens.view(R.id.empty_view);
        assertEquals(0, new UserDao().count());
    }

    @Test
    public void refusedKeySendsBackToAccountListWithMessage() throws Exception {
        screens.openSale();
        // The server no longer knows the session's key (a new server state).
        backend.stop();
        backend = ScreenDriver.startBackend();

        NavigationView drawer = (NavigationView) screens.current().findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.navNotifications, 0);

        screens.screen(EnterActivity.class);
        screens.text("Ошибка доступа. Необходим повторный вход в приложение");
    }

    @Test
    public void externalStartWithPinAndTokenOpensSessionOfThatTradeObject() throws Exception {
        ScreenDriver.storeAccount("2580");
        PreferenceAccessor.setBool(BoolPref.ENABLE_APP_INTEGRATION, true);
        Intent extras = new Intent();
        extras.putExtra("pin", "2580");
        extras.putExtra("token", "1001:11");
        extras.putExtra("receipt_bundle", "{}");

        screens.launch(extras);

        // No list to pick from: the shift of trade object 11 opens on the server and the selling
        // screen (no cashbox groups here: the taximeter) shows it, with the receipt handed on.
        TaxiActivity selling = screens.screen(TaxiActivity.class);
        assertEquals("11", backend.getSessions().get(0).get("tradeObjectId").getAsString());
        assertEquals("11", App.getInstance().getCurrentTradeObject().getId());
        screens.textStarting("До конца смены: 11 ч");
        assertEquals("{}", selling.getIntent().getStringExtra("KEY_EXTERNAL_RECEIPT"));
    }
}
