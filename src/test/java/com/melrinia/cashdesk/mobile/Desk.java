package com.melrinia.cashdesk.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import app.database2.KkmInfoTable;
import app.database2.OrganizationMemberLinkDao;
import app.database2.OrganizationTable;
import app.database2.TradeObjectDao;
import app.database2.TradeObjectMemberLinkDao;
import app.database2.UserDao;
import app.printer.PrinterSettings;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.ConnectionType;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.KkmStatus;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.printer.PrinterType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import json.JsonUtils;

import netprinter.NetworkPrinterServer;

import org.robolectric.shadows.ShadowDialog;

/**
 * A device past sign-in: the cashier Иванов Пётр Сергеевич of organization "1" working at trade
 * object "11", as the sign-in screens leave it, plus the few steps a test of a cash-desk screen
 * repeats (store a KKT, tap a label, answer a dialog, read the screen's texts).
 */
public final class Desk {

    public static final String ORGANIZATION_ID = "1";
    public static final String TRADE_OBJECT_ID = "11";
    public static final String CASHIER = "Иванов Пётр Сергеевич";

    private Desk() {
    }

    public static User cashier() {
        Organization organization = new Organization();
        organization.setId(ORGANIZATION_ID);
        organization.setName("ООО «Городской транспорт»");
        organization.setInn("7701234567");
        organization.setTaxSystemList(Collections.singletonList(TaxSystemCode.COMMON));
        new OrganizationTable().insert(organization);

        TradeObject tradeObject = new TradeObject();
        tradeObject.setId(TRADE_OBJECT_ID);
        tradeObject.setName("Автобус А 123 ВС 77");
        tradeObject.setOrganizationId(ORGANIZATION_ID);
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
        return user;
    }

    /** Stores a KKT of the organization with the given profile, as the KKT list saves one. */
    public static KkmInfo kkt(String id, KktType type, String settings, boolean isDefault) {
        KktProfile profile = new KktProfile(type, settings);
        KkmInfo kkt = new KkmInfo();
        kkt.setId(id);
        kkt.setOrganizationId(ORGANIZATION_ID);
        kkt.setModel(App.getInstance().getString(type.getNameResId()));
        kkt.setProfile(JsonUtils.toJson(profile));
        kkt.setStatus(KkmStatus.ACTIVE);
        KkmInfoTable table = new KkmInfoTable();
        table.insert(kkt);
        if (isDefault) table.setDefault(id);
        return kkt;
    }

    /**
     * Waits until the App's background tasks have all finished, so none posts its result into the
     * next test's App. Call before AppTestSupport.reset().
     */
    public static void settle() throws Exception {
        Field pool = App.class.getDeclaredField("threadPool");
        pool.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
        if (executor == null) return;
        UiWait.until("background tasks to finish", () -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
    }

    /** Waits until the screen shows the text somewhere (a snackbar, a list row, a label). */
    public static void awaitText(Activity activity, String text) throws InterruptedException {
        UiWait.until("\"" + text + "\" on screen", () -> UiWait.showsText(activity, text));
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Taps the view showing the text and lets the tap's work start. */
    public static void tap(Activity activity, String text) {
        View view = UiWait.findText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows \"" + text + "\" in " + texts(activity.getWindow().getDecorView()));
        // A label inside a clickable row passes the tap to the row, as a touch would.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        List<String> texts = texts(dialog.getWindow().getDecorView());
        if (!texts.contains(message)) throw new AssertionError("Dialog shows " + texts + ", not \"" + message + "\"");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the network printer stand-in and makes it the app's printer (GPrinter over a socket). */
    public static NetworkPrinterServer useNetworkPrinter() throws IOException {
        NetworkPrinterServer printer = NetworkPrinterServer.start();
        PrinterSettings settings = new PrinterSettings();
        settings.setPrinterType(PrinterType.GPRINTER);
        settings.setConnectionType(ConnectionType.SOCKET);
        settings.setModelName("127.0.0.1:" + printer.getPort());
        PreferenceAccessor.setString(StringPref.PRINTER_SETTINGS, JsonUtils.toJson(settings));
        return printer;
    }
}
