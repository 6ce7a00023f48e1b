/*
 * Runs SberbankSbpActivity for a signed-in cashier with an open session, against a SberQrServer
 * with client client-7. setUp reads backend-seed.json and sets its pluginParams to one plugin
 * entry for organization 1, whose params carry the QR server's URL and credentials. It then starts
 * a BackendServer from that seed and points the server-URL preference at it. Each test calls
 * openSession first and then pay, which passes settings, a JSON map of nomenclature ids to counts,
 * the amount and an id. The activity registers an order with the QR server and polls it; the tests
 * check the order's fields and lines, a paid result and a declined one.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.models.SberbankConnectionType;
import com.melrinia.cashdesk.mobile.models.SberbankSettings;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import app.resources.ViewIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sberqrserver.SberQrServer;

/**
 * QR payment through the Sberbank QR API (the loopback stand-in named by the organization's
 * sberbank_qr_2 plugin parameter new_pay_url on the backend stand-in), for a cashier with an open
 * session, started with the extras the payment screen gives.
 */
@RunWith(RobolectricTestRunner.class)
public class SberbankSbpActivityTest {

    private SberQrServer bank;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The client id and secret given here must equal the clientId and clientSecret plugin
        // params below.
        bank = SberQrServer.start("client-7", "secret-7");
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/backend-seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // param adds each setting as a key/value object; new_pay_url sends the activity's requests
        // to this test's QR server.
        JsonArray params = new JsonArray();
        param(params, "new_pay_url", bank.getUrl());
        param(params, "clientId", "client-7");
        param(params, "clientSecret", "secret-7");
        param(params, "memberId", "000001_MEMBER");
        param(params, "passphrase", "");
        param(params, "cert", "");
        JsonObject plugin = new JsonObject();
        plugin.addProperty("organizationId", "1");
        plugin.addProperty("pluginId", "com.melrinia.cashdesk.desktop.plugin.terminal.sberbank_qr_2");
        plugin.add("params", params);
        JsonArray plugins = new JsonArray();
        plugins.add(plugin);
        // Gson's JsonObject.add replaces any pluginParams member already present in the seed, so
        // this single plugin entry is the one the backend serves.
        seed.add("pluginParams", plugins);

        // The permissions are granted before any screen starts, and the backend starts before the
        // server-URL preference points the app at it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backend = BackendServer.start(new StringReader(seed.toString()));
        PreferenceAccessor.setString(StringPref.SERVER_URL, backend.getUrl());
    }

    private static void param(JsonArray params, String key, String value) {
        JsonObject param = new JsonObject();
        param.addProperty("key", key);
        param.addProperty("value", value);
        params.add(param);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        bank.stop();
        AppTestSupport.reset();
    }

    /**
     * Signs in and opens a session on trade object 11 of organization 1, as a cashier does.
     */
    private void openSession() throws Exception {
        // The cashier signs in, then picks the organization, the vehicle and the route rows in
        // turn. The last nextStarted takes the screen started after the route is picked, so it
        // does not linger for a later wait.
        Screens.signIn("+7 999 000-00-01", "secret", false);
        Activity screen = Screens.start(UiWait.nextStarted());
        UiWait.tapListRow(screen, "ООО «Городской транспорт»");
        UiWait.tapListRow(screen, "Автобус А 123 ВС 77");
        UiWait.tapListRow(screen, "Маршрут № 5");
        UiWait.nextStarted();
    }

    private Activity pay(String nomenclaturesCount, BigDecimal amount) {
        SberbankSettings settings = new SberbankSettings();
        settings.setConnectionType(SberbankConnectionType.SBP);
        // The host field holds 24601234 and the port field holds QR-0001, which reaches the bank
        // as the order's id_qr.
        settings.setHost("24601234");
        settings.setPort("QR-0001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SberbankSbpActivity.class);
        intent.putExtra("settings", settings.toJson());
        intent.putExtra("nomenclaturesCount", nomenclaturesCount);
        intent.putExtra("amount", amount);
        intent.putExtra("id", "1");
        return Robolectric.buildActivity(SberbankSbpActivity.class, intent).setup().get();
    }

    private static String log(Activity activity) {
        return ((TextView) activity.findViewById(ViewIds.logText)).getText().toString();
    }

    @Test
    public void paidQrReturnsOrderOperationAndAuthCode() throws Exception {
        openSession();
        // An amount of 90.00 becomes order_sum 9000 in kopecks. member_id comes from the plugin
        // params, id_qr from the settings' port, and nomenclature 501 with count 2 yields two
        // entries in order_params_type.
        Activity activity = pay("{\"501\":2}", new BigDecimal("90.00"));

        View qr = activity.findViewById(ViewIds.qrImage);
        UiWait.until("the QR", () -> qr.getVisibility() == View.VISIBLE);
        String orderId = bank.getOrderIds().get(0);
        JsonObject order = bank.getOrder(orderId);
        assertEquals(9000, order.get("order_sum").getAsInt());
        assertEquals("000001_MEMBER", order.get("member_id").getAsString());
        assertEquals("QR-0001", order.get("id_qr").getAsString());
        assertEquals(2, order.getAsJsonArray("order_params_type").size());

        // pay returns the id that the activity must hand back as transactionId.
        String transactionId = bank.pay(orderId);
        UiWait.until("the payment to finish", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(transactionId, shadowOf(activity).getResultIntent().getStringExtra("transactionId"));
    }

    @Test
    public void declinedPaymentShowsTheBankReasonAndOffersRetry() throws Exception {
        openSession();
        Activity activity = pay("{\"501\":1}", new BigDecimal("45.00"));
        UiWait.until("the order", () -> bank.getOrderIds().size() == 1);
        // The decline is sent once the order exists. The log then begins with a blank line and
        // "ОТКАЗАНО" (declined), and carries "Отказ банка-эмитента" (issuing bank refusal).
        bank.decline(bank.getOrderIds().get(0));

        View retry = activity.findViewById(ViewIds.retryButton);
        UiWait.until("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        assertTrue(log(activity), log(activity).startsWith("\nОТКАЗАНО\n"));
        assertTrue(log(activity), log(activity).contains("Отказ банка-эмитента"));
    }

    @Test
    public void orderLinesAddUpToTheOrderSumInKopecks() throws Exception {
        openSession();
        // Two nomenclatures, one of each, at 55.00 give order_sum 5500, and the position_sum
        // values of the lines must add up to the same 5500.
        Activity activity = pay("{\"502\":1,\"503\":1}", new BigDecimal("55.00"));
        UiWait.until("the order", () -> bank.getOrderIds().size() == 1);

        JsonObject order = bank.getOrder(bank.getOrderIds().get(0));
        int linesSum = 0;
        for (JsonElement line : order.getAsJsonArray("order_params_type")) {
            linesSum += line.getAsJsonObject().get("position_sum").getAsInt();
        }
        assertEquals(order.toString(), 5500, order.get("order_sum").getAsInt());
        assertEquals(order.toString(), 5500, linesSum);

        // Paid, so the screen stops polling the bank before the next test starts.
        bank.pay(bank.getOrderIds().get(0));
        UiWait.until("the payment to finish", activity::isFinishing);
    }
}
