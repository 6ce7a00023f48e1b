package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.database2.KkmInfoTable;
import app.database2.TradeObjectDao;
import app.printer.PrinterSettings;
import app.request.SessionRequest;
import app.resources.ViewIds;
import app.task.LoginTask;

import backend.BackendServer;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.KkmStatus;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.printer.PrinterType;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import json.JsonUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A cashier's session as the app builds it before a sale: the backend stand-in seeded from
 * sale-seed.json (a route group with two fares, a free-amount item), sign-in through LoginTask,
 * the trade object and cashbox group chosen as OrganizationInfoActivity does, the session opened
 * through SessionRequest, and an emulator KKT stored as the default the way KktListActivity stores
 * one. Printing goes to the Shtrih-M stand-in, whose paper is the "fr_drv_ng" log.
 */
final class SaleSession {

    static final String ORGANIZATION_ID = "1";
    static final String TRADE_OBJECT_ID = "11";
    static final String ROUTE_GROUP_ID = "500";

    final BackendServer backend;

    private SaleSession(BackendServer backend) {
        this.backend = backend;
    }

    /**
     * Signs in and opens the session on the trade object with the given cashbox group ("" for the
     * free-amount screen).
     */
    static SaleSession open(String group) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackendServer backend = BackendServer.start(new InputStreamReader(
                SaleSession.class.getResourceAsStream("/sale-seed.json"), StandardCharsets.UTF_8));
        PreferenceAccessor.setString(StringPref.SERVER_URL, backend.getUrl());

        new LoginTask("79990000001", "secret", false).doInBackground();
        TradeObject tradeObject = new TradeObjectDao().findById(TRADE_OBJECT_ID);
        App.getInstance().setCurrentTradeObject(tradeObject);
        App.getInstance().setCurrentGroup(group);
        new SessionRequest(ORGANIZATION_ID, TRADE_OBJECT_ID, group).execute();
        return new SaleSession(backend);
    }

    /**
     * The emulator KKT as the organization's default, built like KktListActivity.createEmulatorKkm.
     */
    static KkmInfo addEmulatorKkt() {
        KkmInfo kkmInfo = new KkmInfo();
        kkmInfo.setProfile(JsonUtils.toJson(new KktProfile(KktType.EMULATOR, null)));
        kkmInfo.setModel("Эмулятор");
        kkmInfo.setRegNumber("Эмулятор");
        kkmInfo.setKkmNumber("Эмулятор");
        kkmInfo.setStatus(KkmStatus.ACTIVE);
        kkmInfo.setOrganizationId(ORGANIZATION_ID);
        kkmInfo.setId(UUID.randomUUID().toString());
        KkmInfoTable table = new KkmInfoTable();
        table.clearDefault(ORGANIZATION_ID);
        kkmInfo.setDefault(true);
        table.insert(kkmInfo);
        return kkmInfo;
    }

    /**
     * A Shtrih-M receipt printer on the network, as the printer settings screen stores it, and the
     * print choice ("2" cash receipt, "3" ticket with link).
     */
    static void usePrinter(String typeOfPrintReceipt) {
        PrinterSettings settings = new PrinterSettings();
        settings.setPrinterType(PrinterType.SHTRICH);
        settings.setConnectionType(ConnectionType.SOCKET);
        settings.setModelName("127.0.0.1:7778");
        PreferenceAccessor.setString(StringPref.PRINTER_SETTINGS, JsonUtils.toJson(settings));
        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_RECEIPT, typeOfPrintReceipt);
    }

    /**
     * What the printer stand-in has printed so far.
     */
    static String printed() {
        StringBuilder paper = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fr_drv_ng")) {
            paper.append(item.msg).append('\n');
        }
        return paper.toString();
    }

    /**
     * Runs the main looper (where background results arrive), its clock going along with real
     * time, until the condition holds.
     */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Lets background work and its posted results run for a while.
     */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * True when a visible text view under root shows text that contains the given text.
     */
    static boolean shows(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * Taps an item of the screen's toolbar menu, as its menu button would.
     */
    static void tapMenu(Activity activity, int itemId) throws InterruptedException {
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        waitUntil("the menu", () -> toolbar.getMenu().findItem(itemId) != null);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle(100);
    }

    /**
     * Stops the backend and forgets the snackbar queue, a process-wide singleton: a snackbar left
     * showing on a finished test's screen would otherwise hold back the next test's ones.
     */
    void close() throws Exception {
        backend.stop();
        Field snackbarManager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbarManager.setAccessible(true);
        snackbarManager.set(null, null);
    }
}
