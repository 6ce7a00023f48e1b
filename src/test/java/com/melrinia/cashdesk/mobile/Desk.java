package com.melrinia.cashdesk.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import app.database2.CardPaySystemTable;
import app.database2.KkmInfoTable;
import app.database2.NomenclatureTable;
import app.database2.OrganizationMemberLinkDao;
import app.database2.OrganizationTable;
import app.database2.ReceiptDao;
import app.database2.TradeObjectDao;
import app.database2.TradeObjectMemberLinkDao;
import app.database2.UserDao;
import app.device.DeviceTokenRequest;
import app.printer.PrinterSettings;
import app.request.SessionRequest;
import app.request.TokenRequest;
import app.resources.ViewIds;
import app.task.LoginTask;

import backend.BackendServer;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.KkmStatus;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.PaymentSubject;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.SyncStatus;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.printer.PrinterType;
import com.melrinia.cashdesk.mobile.views.TicketActivity;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import json.JsonUtils;

import netprinter.NetworkPrinterServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * A device past sign-in: the cashier Иванов Пётр Сергеевич of organization "1" working at trade
 * object "11", as the sign-in screens leave it (its route "Маршрут 5" with the fare "Проезд" at
 * 45.00), also signed in against the backend stand-in, or with a session opened through the app's
 * own sign-in; plus the few steps a test of a cash-desk screen repeats (store a KKT, a card pay
 * system, a printer; tap fares, a label, a menu item; answer a dialog).
 */
public final class Desk {

    public static final String ORGANIZATION_ID = "1";
    public static final String TRADE_OBJECT_ID = "11";
    public static final String TRADE_OBJECT_NAME = "Автобус А 123 ВС 77";
    public static final String CASHIER = "Иванов Пётр Сергеевич";
    public static final String ROUTE_GROUP_ID = "500";
    public static final String ROUTE_NAME = "Маршрут 5";
    public static final String FARE_ID = "501";
    /** An ATOL register on USB, as an earlier version of the app stored one. */
    public static final String ATOL_USB = "{\"model\":\"ATOL_11F\",\"connectionType\":\"USB\",\"vendorId\":\"10514\","
            + "\"productId\":\"5\",\"protocolType\":\"DEFAULT\",\"userPassword\":\"30\",\"accessPassword\":\"0\"}";

    private Desk() {
    }

    /** Stores the rows the sync stores for the cashier and makes them the current ones. */
    public static User cashier() {
        Organization organization = new Organization();
        organization.setId(ORGANIZATION_ID);
        organization.setName("ООО «Городской транспорт»");
        organization.setInn("7701234567");
        organization.setTaxSystemList(Collections.singletonList(TaxSystemCode.COMMON));
        new OrganizationTable().insert(organization);

        TradeObject tradeObject = new TradeObject();
        tradeObject.setId(TRADE_OBJECT_ID);
        tradeObject.setName(TRADE_OBJECT_NAME);
        tradeObject.setOrganizationId(ORGANIZATION_ID);
        tradeObject.setAddress("CAR_NUMBER");
        new TradeObjectDao().insert(tradeObject);

        User user = new User();
        user.setId("1001");
        user.setLogin("79990000001");
        user.setLastName("Иванов");
        user.setFirstName("Пётр");
        user.setPatronymic("Сергеевич");
        new UserDao().insert(user);
        new OrganizationMemberLinkDao().createLink(user.getId(), ORGANIZATION_ID, "Кассир", BigInteger.ZERO,
                "Водитель", "Пётр", "Иванов", "Сергеевич", "771234567890");
        new TradeObjectMemberLinkDao().insertLink(user.getId(), TRADE_OBJECT_ID);
        App.getInstance().setCurrentUser(user);
        App.getInstance().setCurrentTradeObject(tradeObject);

        Nomenclature route = new Nomenclature();
        route.setId(ROUTE_GROUP_ID);
        route.setName(ROUTE_NAME);
        route.setGrouped(true);
        route.setPaymentSubject(PaymentSubject.SERVICE);
        new NomenclatureTable().insert(route);
        Nomenclature fare = new Nomenclature();
        fare.setId(FARE_ID);
        fare.setParentId(ROUTE_GROUP_ID);
        fare.setName("Проезд");
        fare.setSellingPrice(new BigDecimal("45.00"));
        fare.setPaymentSubject(PaymentSubject.SERVICE);
        new NomenclatureTable().insert(fare);
        return user;
    }

    /**
     * The cashier's rows, the backend stand-in (seeded from backend-seed.json, which holds the same
     * user, organization and trade object) and the key and device token the sign-in gets from it.
     */
    public static BackendServer signIn() throws Exception {
        BackendServer backend = AppTestSupport.startBackend("/backend-seed.json");
        cashier();
        App.getInstance().setCurrentKey(((TokenRequest.TokenResult) new TokenRequest("79990000001", "secret").execute()).accessToken);
        App.getInstance().getCurrentUser().setDeviceToken(((DeviceTokenRequest.TokenResult) new DeviceTokenRequest().execute()).token);
        return backend;
    }

    /**
     * A cashier's session as the app builds it before a sale: the backend stand-in seeded from
     * sale-seed.json (the route group with two fares, a free-amount item), sign-in through
     * LoginTask, the trade object and cashbox group ("" for the free-amount screen) chosen as
     * OrganizationInfoActivity does, and the session opened through SessionRequest.
     */
    public static BackendServer open(String group) throws Exception {
        BackendServer backend = AppTestSupport.startBackend("/sale-seed.json");
        new LoginTask("79990000001", "secret", false).doInBackground();
        App.getInstance().setCurrentTradeObject(new TradeObjectDao().findById(TRADE_OBJECT_ID));
        App.getInstance().setCurrentGroup(group);
        new SessionRequest(ORGANIZATION_ID, TRADE_OBJECT_ID, group).execute();
        return backend;
    }

    /** Opens the ticket screen of the session's route and waits for its two fares. */
    public static Activity openTicketScreen() throws Exception {
        Activity activity = Screens.start(new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class));
        RecyclerView items = activity.findViewById(ViewIds.itemsList);
        UiWait.until("the route's fares", () -> items.getChildCount() == 2);
        return activity;
    }

    /** Taps the fare at the position on the ticket screen; taps closer than 400 ms apart count once. */
    public static void tapFare(Activity activity, int position) throws Exception {
        Thread.sleep(450);
        ((RecyclerView) activity.findViewById(ViewIds.itemsList)).findViewHolderForAdapterPosition(position).itemView.performClick();
        UiWait.settle();
    }

    /** Waits until the sale's one receipt is on the server, and returns it. */
    public static Receipt syncedReceipt() throws InterruptedException {
        UiWait.until("the receipt on the server", () -> {
            List<Receipt> receipts = new ReceiptDao().findAll();
            return receipts.size() == 1 && receipts.get(0).getSyncStatus() != null
                    && receipts.get(0).getSyncStatus() == SyncStatus.SYNCHRONIZED.code;
        });
        return new ReceiptDao().findAll().get(0);
    }

    /** Stores the organization's card pay system (id 7) as its settings screen does. */
    public static void cardPaySystem(CardPaySystemType type, String settings) {
        CardPaySystem system = new CardPaySystem();
        system.setId(7);
        system.setOrganizationId(ORGANIZATION_ID);
        system.setType(type);
        system.setSettings(settings);
        new CardPaySystemTable().insert(system);
    }

    /** Stores the organization's default KKT with the given profile, as the KKT list saves one. */
    public static KkmInfo kkt(String id, KktType type, String settings) {
        return kkt(new KkmInfoTable(), id, type, settings);
    }

    public static KkmInfo kkt(KkmInfoTable table, String id, KktType type, String settings) {
        KkmInfo kkt = new KkmInfo();
        kkt.setId(id);
        kkt.setOrganizationId(ORGANIZATION_ID);
        kkt.setModel(App.getInstance().getString(type.getNameResId()));
        kkt.setKkmNumber("0001");
        kkt.setStatus(KkmStatus.ACTIVE);
        kkt.setDefault(true);
        kkt.setProfile(JsonUtils.toJson(new KktProfile(type, settings)));
        table.insert(kkt);
        return kkt;
    }

    /** Waits until the screen shows the text somewhere (a snackbar, a list row, a label). */
    public static void awaitText(Activity activity, String text) throws InterruptedException {
        UiWait.until("\"" + text + "\" on screen", () -> UiWait.showsText(activity, text));
    }

    /** Taps the view showing the text and lets the tap's work start. */
    public static void tap(Activity activity, String text) {
        View view = UiWait.findText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows \"" + text + "\" in " + UiWait.texts(activity.getWindow().getDecorView()));
        // A label inside a clickable row passes the tap to the row, as a touch would.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the screen's toolbar menu, as its menu button would. */
    public static void tapMenu(Activity activity, int itemId) throws InterruptedException {
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        UiWait.until("the menu", () -> toolbar.getMenu().findItem(itemId) != null);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        UiWait.settle();
    }

    /** Opens the choice field that shows current and picks the entry labelled label. */
    public static void choose(Activity activity, String current, String label) {
        tap(activity, current);
        pickInChooser(label);
    }

    /** Opens the choice field with this layout id and picks the entry labelled label. */
    public static void pick(Activity activity, int layoutId, String label) {
        pick((TextInputLayout) activity.findViewById(layoutId), label);
    }

    /** Opens the choice field and picks the entry labelled label. */
    public static void pick(TextInputLayout field, String label) {
        field.getEditText().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickInChooser(label);
    }

    private static void pickInChooser(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No choice \"" + label + "\"");
    }

    /** The confirmation dialog now shown: checks its message and presses its OK button. */
    public static void confirm(String message) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new AssertionError("No dialog is shown");
        List<String> texts = UiWait.texts(dialog.getWindow().getDecorView());
        if (!texts.contains(message)) throw new AssertionError("Dialog shows " + texts + ", not \"" + message + "\"");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the printer at the address the app's printer, as the printer settings screen stores it. */
    private static void usePrinter(PrinterType type, String address) {
        PrinterSettings settings = new PrinterSettings();
        settings.setPrinterType(type);
        settings.setConnectionType(ConnectionType.SOCKET);
        settings.setModelName(address);
        PreferenceAccessor.setString(StringPref.PRINTER_SETTINGS, JsonUtils.toJson(settings));
    }

    /** Starts the network printer stand-in and makes it the app's printer (GPrinter over a socket). */
    public static NetworkPrinterServer useNetworkPrinter() throws IOException {
        NetworkPrinterServer printer = NetworkPrinterServer.start();
        usePrinter(PrinterType.GPRINTER, "127.0.0.1:" + printer.getPort());
        return printer;
    }

    /**
     * A Shtrih-M receipt printer on the network, whose stand-in's paper is the "fr_drv_ng" log, and
     * the print choice ("2" cash receipt, "3" ticket with link).
     */
    public static void usePrinter(String typeOfPrintReceipt) {
        usePrinter(PrinterType.SHTRICH, "127.0.0.1:7778");
        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_RECEIPT, typeOfPrintReceipt);
    }

    /** What the Shtrih-M printer stand-in has printed so far. */
    public static String printed() {
        StringBuilder paper = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fr_drv_ng")) {
            paper.append(item.msg).append('\n');
        }
        return paper.toString();
    }
}
