package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.database.UserDatabaseHelper;
import app.database2.KkmInfoTable;
import app.database2.UserDao;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.EnterActivity;
import com.melrinia.cashdesk.mobile.views.OrganizationInfoActivity;
import com.melrinia.cashdesk.mobile.views.PinEnterActivity;
import com.melrinia.cashdesk.mobile.views.TaxiActivity;

import fiscalprocessing.FiscalProcessingServer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import resources.R;

/**
 * A returning user picks a stored account from the list on start: with its PIN, or with one tap
 * when it has none, signs in against the server (offline when it can't be reached) and reaches the
 * organization's trade objects; a wrong PIN is refused; an account is removed from the device; a
 * key the server refuses sends the user back to the list. An external app starts the app with PIN,
 * token and its receipt, lands in the shift of the trade object it names and has that receipt
 * registered.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

    private static final String TRADE_OBJECT = "Автобус А 123 ВС 77";

    @Rule
    public final ScreenDriver screens = new ScreenDriver();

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
        screens.backend.stop();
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
        screens.backend.stop();
        screens.backend = AppTestSupport.startBackend("/backend-seed-one-org.json");

        NavigationView drawer = (NavigationView) screens.current().findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.navNotifications, 0);

        screens.screen(EnterActivity.class);
        screens.text("Ошибка доступа. Необходим повторный вход в приложение");
    }

    /**
     * Stores the account with PIN 2580 and the organization's default KKT (kept in the
     * organization's database by an earlier version), then starts the app as another app does:
     * PIN, token of trade object 11 and a two-line receipt of 75.00 in cash.
     */
    private void startWithExternalReceipt(String kktId, KktType type, String settings) throws Exception {
        ScreenDriver.storeAccount("2580");
        Desk.kkt(new KkmInfoTable(new UserDatabaseHelper(RuntimeEnvironment.getApplication(), "1")), kktId, type, settings);
        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_RECEIPT, "2");
        PreferenceAccessor.setBool(BoolPref.ENABLE_APP_INTEGRATION, true);
        Intent extras = new Intent();
        extras.putExtra("pin", "2580");
        extras.putExtra("token", "1001:11");
        extras.putExtra("receipt_bundle", "{\"receipt\":{\"receiptType\":\"SALE\",\"tradeObjectId\":\"11\","
                + "\"taxSystemCode\":0,\"totalAmount\":75.00,\"cashAmount\":75.00,"
                + "\"paymentAmountsInfo\":{\"Наличными\":75.00}},\"receiptItems\":["
                + "{\"description\":\"Проезд\",\"nomenclatureId\":\"501\",\"price\":45.00,\"quantity\":1},"
                + "{\"description\":\"Провоз багажа\",\"nomenclatureId\":\"503\",\"price\":30.00,\"quantity\":1}]}");

        screens.launch(extras);

        // No list to pick from: the shift of trade object 11 opens on the server and the selling
        // screen (no cashbox groups here: the taximeter) shows it and registers the caller's receipt.
        screens.screen(TaxiActivity.class);
    }

    @Test
    public void externalStartWithPinAndTokenRegistersTheCallersReceiptInThatTradeObject() throws Exception {
        startWithExternalReceipt("atol-1", KktType.ATOL, Desk.ATOL_USB);

        assertEquals("11", screens.backend.getSessions().get(0).get("tradeObjectId").getAsString());
        assertEquals("11", App.getInstance().getCurrentTradeObject().getId());
        screens.textStarting("До конца смены: 11 ч");
        screens.until("the receipt on the server", () -> screens.backend.getReceipts().size() == 1);
        JsonObject sent = screens.backend.getReceipts().get(0);
        assertEquals("CLOSED", sent.getAsJsonObject("receipt").get("status").getAsString());
        assertEquals("75.00", sent.getAsJsonObject("receipt").get("cashAmount").getAsString());
        assertEquals(2, sent.getAsJsonArray("receiptItemList").size());
        assertEquals("Провоз багажа", sent.getAsJsonArray("receiptItemList").get(1).getAsJsonObject().get("description").getAsString());
        List<String> printed = ShadowLog.getLogsForTag("Fptr").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(printed.toString(), printed.containsAll(Arrays.asList(
                "Проезд 45.0 x 1.0 = 45,00", "Провоз багажа 30.0 x 1.0 = 30,00", "ИТОГ 75,00")));
    }

    /** The caller's receipt carries no external id, number, code or cashier: the app gives them. */
    @Test
    public void externalReceiptIsRegisteredOnTheFiscalProcessingKkt() throws Exception {
        FiscalProcessingServer processing = FiscalProcessingServer.start("connection-token");
        try {
            PreferenceAccessor.setString(StringPref.FISCAL_PROCESSING_URL, processing.getUrl());
            startWithExternalReceipt("kkt-3", KktType.FISCAL_PROCESSING, "connection-token");

            screens.until("the receipt at the fiscal processing", () -> processing.getReceipts().size() == 1);
            assertEquals(2, processing.getReceipts().get(0).getAsJsonArray("items").size());
            screens.until("the closed receipt on the server", () -> screens.backend.getReceipts().size() == 1);
            assertEquals("CLOSED", screens.backend.getReceipts().get(0).getAsJsonObject("receipt").get("status").getAsString());
        } finally {
            processing.stop();
        }
    }
}
