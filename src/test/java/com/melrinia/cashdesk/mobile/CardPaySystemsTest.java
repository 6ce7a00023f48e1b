/*
 * Drives the card payment systems list screen under Robolectric, with a backend that records the
 * card terminals the app reports. Each test signs in through Desk.signIn first and ends with
 * AppTestSupport.reset. The helpers below repeat the UI steps the tests share: choosing a type,
 * typing into or reading a TextInputLayout, scanning through the scanner fragment, and saving then
 * reopening a row. Assertions check both the text on screen and the rows in CardPaySystemTable.
 * The last test adds a series of types one after another on a single list and empties the table
 * with removeAll between them.
 */
package com.melrinia.cashdesk.mobile;

import static com.melrinia.cashdesk.mobile.Desk.awaitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import android.view.ContextMenu;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.database2.CardPaySystemTable;
import app.task.DataphoneLoadTask;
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
import com.melrinia.cashdesk.mobile.views.ReportsActivity;
import com.melrinia.cashdesk.mobile.views.cp.SberbankTransportUposActivity;
import com.melrinia.cashdesk.mobile.views.fragments.BarcodeScannerFragment;
import com.melrinia.cashdesk.mobile.views.fragments.CardPaySystemListFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The card payment systems screen of the settings: a system added by type and its settings, the
 * terminal reported to the server, a system deleted, and the screens the systems start.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaySystemsTest {

    /**
     * Set again in each setUp from Desk.signIn; tests poll its getCardTerminals, because the
     * upload happens after the save returns.
     */
    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Desk.signIn();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after each test, including a failing one.
        AppTestSupport.reset();
    }

    static Activity openList() throws Exception {
        // An explicit Intent for the list activity; callers get the running Activity back and look
        // its views up directly.
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), CpsListActivity.class));
    }

    /**
     * Expects the list in front with no settings open. The main looper is idled after each click
     * so pending posted work, such as fragment transactions, runs before the next findViewById;
     * otherwise the type chooser or the settings form might not exist yet when it is looked up.
     */
    public static void addOfType(Activity list, String typeName) throws Exception {
        list.findViewById(ViewIds.addButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Desk.pick(list.findViewById(ViewIds.paySystemInput), typeName);
        list.findViewById(ViewIds.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void systemAddedAndTerminalSavedOnServer() throws Exception {
        Activity list = openList();
        // The empty-list text must show first, so the save below creates the only row and
        // findFirst later reads that row.
        awaitText(list, "Платёжные системы не настроены");
        addOfType(list, CardPaySystemType.SBERBANK.name);
        Desk.pick(list.findViewById(resources.R.id.nameLayout), "ПЯ Транспорт");
        list.findViewById(resources.R.id.buttonSave).performClick();

        awaitText(list, CardPaySystemType.SBERBANK.name);
        // The settings JSON is parsed back to check that the connection type defaults to AIDL,
        // since this test never picks one.
        CardPaySystem saved = new CardPaySystemTable().findFirst();
        assertEquals(SberbankConnectionType.AIDL, SberbankSettings.fromJson(saved.getSettings()).getConnectionType());
        // Polling for a count of exactly one proves the save sent the terminal once. The name
        // picked above must arrive as deviceNumber, and the trade object must be the signed-in
        // desk's.
        UiWait.until("terminal on the server", () -> backend.getCardTerminals().size() == 1);
        JsonObject terminal = backend.getCardTerminals().get(0);
        assertEquals("ПЯ Транспорт", terminal.get("deviceNumber").getAsString());
        assertEquals(Desk.TRADE_OBJECT_ID, terminal.get("tradeObjectId").getAsString());
    }

    @Test
    public void sbpTerminalSavedOnServerUnderItsDeviceId() throws Exception {
        Activity list = openList();
        addOfType(list, CardPaySystemType.IBANK_SBP.name);
        // Three fields are filled, but only the device id is checked on the server, where it must
        // come back as deviceNumber.
        type(list, resources.R.id.sbp_device_id_input, "DEV-77");
        type(list, resources.R.id.sbp_account_input, "40702810900000000001");
        type(list, resources.R.id.sbp_token_input, "tok-9f3a");
        list.findViewById(resources.R.id.save_button).performClick();

        awaitText(list, CardPaySystemType.IBANK_SBP.name);
        UiWait.until("terminal on the server", () -> backend.getCardTerminals().size() == 1);
        assertEquals("DEV-77", backend.getCardTerminals().get(0).get("deviceNumber").getAsString());
    }

    @Test
    public void settingsUpdateFinishedWhileClosedShownOnReopen() throws Exception {
        // The row exists before the list opens. A result with result_code 000 is posted sticky, as
        // if an update had finished while no screen was listening.
        Desk.cardPaySystem(CardPaySystemType.DATAPHONE, "{\"type\":\"AIDL\"}");
        Map<String, String> reply = new HashMap<>();
        reply.put("result_code", "000");
        EventBus.getDefault().postSticky(new DataphoneLoadTask.MapResult(reply));
        Activity list = openList();
        // Opening the row lets its settings screen pick up the sticky event and log the update
        // text.
        UiWait.tapListRow(list, CardPaySystemType.DATAPHONE.name);

        UiWait.until("the update result in the log", () -> UiWait.shows(list, "Настройки терминала обновлены"));
        // The sticky event must be gone once it has been shown; if it stayed, each later reopen
        // would receive it again.
        assertNull(EventBus.getDefault().getStickyEvent(DataphoneLoadTask.MapResult.class));
    }

    @Test
    public void systemOpenedThenRotatedIsUpdatedNotAddedAgain() throws Exception {
        Desk.cardPaySystem(CardPaySystemType.GALTATRA, "{\"connectionType\":\"RPC\"}");
        // An ActivityController is kept instead of calling Screens.start, because recreate is
        // needed to rebuild the activity as a rotation would.
        ActivityController<CpsListActivity> screen = Robolectric.buildActivity(CpsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CpsListActivity.class)).setup().visible();
        UiWait.tapListRow(screen.get(), CardPaySystemType.GALTATRA.name);

        // The save is pressed on the rebuilt instance. The table must still hold one row, which
        // shows the reopened settings kept the row's identity rather than inserting a second
        // system.
        Activity rotated = screen.recreate().get();
        rotated.findViewById(resources.R.id.buttonSave).performClick();

        UiWait.until("terminal on the server", () -> backend.getCardTerminals().size() == 1);
        assertEquals(1, new CardPaySystemTable().findAll().size());
    }

    @Test
    public void systemDeleted() throws Exception {
        Desk.cardPaySystem(CardPaySystemType.SBERBANK, "{\"connectionType\":\"UPOS\",\"deviceName\":\"UPOS\"}");
        Activity list = openList();
        awaitText(list, CardPaySystemType.SBERBANK.name);

        // A long press on the row offers its menu; "delete" is chosen and confirmed.
        ListView rows = list.findViewById(ViewIds.listView);
        // Builds by hand the menu info a long press would carry for row 0, with the adapter's item
        // id. The fragment is found by its class-name tag and is handed an anonymous menu item
        // whose getMenuInfo returns that row.
        AdapterView.AdapterContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Fragment fragment = ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag(CardPaySystemListFragment.class.getName());
        fragment.onContextItemSelected(new RoboMenuItem(ViewIds.deleteMenuItem) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        });
        // After the dialog is confirmed, the list must show the deleted message, then the empty
        // text, and the table must have no row.
        Desk.confirm("Удалить платёжную систему?");

        awaitText(list, "Платёжная система удалена");
        awaitText(list, "Платёжные системы не настроены");
        assertNull(new CardPaySystemTable().findFirst());
    }

    @Test
    public void settlementButtonStartsConfiguredSystem() throws Exception {
        Desk.cardPaySystem(CardPaySystemType.SBERBANK, "{\"connectionType\":\"AIDL\",\"deviceName\":\"ПЯ Транспорт\"}");
        Activity list = openList();
        awaitText(list, CardPaySystemType.SBERBANK.name);

        // Settlement is started from the list with one system configured, and the confirmation is
        // answered before the started Intent is taken.
        list.findViewById(ViewIds.settlementButton).performClick();
        Desk.confirm("Выполнить сверку итогов на терминале?");

        // The started Intent must target the transport screen and carry settlement true and the id
        // string "7".
        Intent started = UiWait.nextStarted();
        assertEquals(SberbankTransportUposActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("settlement", false));
        assertEquals("7", started.getStringExtra("id"));
    }

    @Test
    public void rowSettlementIsTheOneReportsStarts() throws Exception {
        // Each pair holds an enum constant name and the settings JSON to save for it. valueOf
        // resolves the name, so a misspelled name throws IllegalArgumentException.
        String[][] rows = {{"GALTATRA", "{\"connectionType\":\"RPC\"}"},
                {"RAIFFEISEN", "{\"merchantId\":\"MA0000012345\"}"}, {"DATAPHONE", "{\"type\":\"BLUE_PAD_50\"}"}};
        for (String[] row : rows) {
            Desk.cardPaySystem(CardPaySystemType.valueOf(row[0]), row[1]);
            Activity list = openList();
            awaitText(list, CardPaySystemType.valueOf(row[0]).name);
            list.findViewById(ViewIds.settlementButton).performClick();
            Desk.confirm("Выполнить сверку итогов на терминале?");
            // The list's Intent is kept so it can be compared with the one the reports screen
            // starts. toUri(0) writes out the component, action and extras, so any difference in
            // target or extras fails the assertion.
            Intent fromList = UiWait.nextStarted();

            Activity reports = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
            Desk.tap(reports, "Сверка итогов по картам");
            Desk.confirm("Выполнить сверку итогов по банковским картам?");
            assertEquals(UiWait.nextStarted().toUri(0), fromList.toUri(0));
            // Deleted at the end of each pass so that the next pair's type is the only system
            // configured.
            new CardPaySystemTable().deleteAll();
        }
    }

    /**
     * Reads the EditText inside the TextInputLayout with that id. A view of another class throws
     * ClassCastException, and a layout without an EditText throws NullPointerException.
     */
    public static String field(Activity screen, int layoutId) {
        return ((TextInputLayout) screen.findViewById(layoutId)).getEditText().getText().toString();
    }

    /**
     * Sets the text directly, without sending key events.
     */
    static void type(Activity screen, int layoutId, String text) {
        ((TextInputLayout) screen.findViewById(layoutId)).getEditText().setText(text);
    }

    /** Taps the field's QR icon, which opens the scanner, and lets the scanner read the code. */
    static void scanInto(Activity list, int layoutId, String code) {
        // The touch is aimed 10 px in from the field's right edge at half its height, where the
        // end icon sits. A single ACTION_DOWN must be enough to put the scanner fragment, found by
        // its class-name tag, into the fragment manager.
        EditText input = ((TextInputLayout) list.findViewById(layoutId)).getEditText();
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, input.getRight() - 10, input.getHeight() / 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag(BarcodeScannerFragment.class.getName()) != null);
        ((CpsListActivity) list).onBarcodeScanned(code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the open settings, waits for the list row, and opens the row again. */
    static void saveAndReopen(Activity list, CardPaySystemType type) throws Exception {
        // Uses the buttonSave id. Types whose form has a different save button pass it to the
        // overload.
        saveAndReopen(list, type, resources.R.id.buttonSave);
    }

    static void saveAndReopen(Activity list, CardPaySystemType type, int saveButton) throws Exception {
        // The 450 ms pauses are real wall-clock waits before the save click and before the row
        // tap. Waiting for a back stack count of 0 shows the settings were closed, so the tap
        // opens a fresh settings screen that loads from the saved row.
        Thread.sleep(450);
        list.findViewById(saveButton).performClick();
        awaitText(list, type.name);
        UiWait.until("settings closed", () -> ((FragmentActivity) list).getSupportFragmentManager().getBackStackEntryCount() == 0);
        Thread.sleep(450);
        UiWait.tapListRow(list, type.name);
    }

    /** Leaves the settings and deletes the system, so the next type can be added. */
    static void removeAll(Activity list) throws Exception {
        ((FragmentActivity) list).getSupportFragmentManager().popBackStackImmediate();
        // The table is emptied directly, and notifying its content URI makes the list reload so
        // the empty text can appear. The popBackStackImmediate above first closes the reopened
        // settings.
        new CardPaySystemTable().deleteAll();
        App.notifyUriChanged(new CardPaySystemTable().getContentUri());
        awaitText(list, "Платёжные системы не настроены");
        Thread.sleep(450);
    }

    @Test
    public void settingsOfEachTypeKeptAndShownAgain() throws Exception {
        // The camera feature and permission are granted up front, because two types below scan a
        // code through scanInto.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity list = openList();

        // Raiffeisen: the secret key is scanned from the bank's QR code with the field's icon.
        addOfType(list, CardPaySystemType.RAIFFEISEN.name);
        type(list, ViewIds.inputMerchantId, "MA0000012345");
        scanInto(list, ViewIds.inputSecretKey, "eyJhbGciOiJIUzI1NiJ9.secret");
        saveAndReopen(list, CardPaySystemType.RAIFFEISEN);
        assertEquals("MA0000012345", field(list, ViewIds.inputMerchantId));
        assertEquals("eyJhbGciOiJIUzI1NiJ9.secret", field(list, ViewIds.inputSecretKey));
        removeAll(list);

        // Mercurius: login and password, saved only with the bank app (prinetec://cashbox.emoney) on the device.
        ComponentName bankApp = new ComponentName("ru.telrotor.emoney", "ru.telrotor.emoney.PaymentActivity");
        // The activity is registered together with a VIEW filter for that scheme and authority, so
        // a query for such a link resolves on the shadow package manager.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(bankApp);
        IntentFilter emoney = new IntentFilter(Intent.ACTION_VIEW);
        emoney.addCategory(Intent.CATEGORY_DEFAULT);
        emoney.addDataScheme("prinetec");
        emoney.addDataAuthority("cashbox.emoney", null);
        packages.addIntentFilterForActivity(bankApp, emoney);
        addOfType(list, CardPaySystemType.MERCURIUS.name);
        type(list, ViewIds.inputLogin, "cashier1");
        type(list, ViewIds.inputPassword, "p4ss");
        saveAndReopen(list, CardPaySystemType.MERCURIUS);
        assertEquals("cashier1", field(list, ViewIds.inputLogin));
        assertEquals("p4ss", field(list, ViewIds.inputPassword));
        removeAll(list);

        // Sberbank SBP: host and port shown and kept for this connection only.
        addOfType(list, CardPaySystemType.SBERBANK.name);
        Desk.pick(list.findViewById(resources.R.id.nameLayout), "ПлатиQR");
        type(list, resources.R.id.hostLayout, "127.0.0.1");
        type(list, resources.R.id.portLayout, "8443");
        saveAndReopen(list, CardPaySystemType.SBERBANK);
        assertEquals("ПлатиQR", field(list, resources.R.id.nameLayout));
        assertEquals("127.0.0.1", field(list, resources.R.id.hostLayout));
        assertEquals("8443", field(list, resources.R.id.portLayout));
        removeAll(list);

        // Galtatra: its one connection, RPC, is preselected and kept.
        addOfType(list, CardPaySystemType.GALTATRA.name);
        // The preselected value is read before saving, so the check after reopening does not
        // depend on its display text. The stored JSON is then compared word for word.
        String rpc = field(list, ViewIds.inputConnectionType);
        saveAndReopen(list, CardPaySystemType.GALTATRA);
        assertEquals(rpc, field(list, ViewIds.inputConnectionType));
        assertEquals("{\"connectionType\":\"RPC\"}", new CardPaySystemTable().findFirst().getSettings());
        removeAll(list);

        // Azur: offered on the KS8223 terminal only; host and port.
        ShadowBuild.setModel("KS8223");
        addOfType(list, CardPaySystemType.AZUR.name);
        type(list, ViewIds.hostInputLayout, "192.168.0.10");
        type(list, ViewIds.portInputLayout, "8888");
        saveAndReopen(list, CardPaySystemType.AZUR, ViewIds.saveButton);
        assertEquals("192.168.0.10", field(list, ViewIds.hostInputLayout));
        assertEquals("8888", field(list, ViewIds.portInputLayout));
        removeAll(list);

        // iBox on the KS8223 terminal: the TTK reader is preset; login, password and its address.
        addOfType(list, CardPaySystemType.IBOX_PRO.name);
        // Checked right after the add, before anything is typed, so this preset comes from the
        // form itself.
        assertEquals("TTK", field(list, resources.R.id.ibox_reader_type_input));
        type(list, resources.R.id.ibox_login_input, "kassa@example.ru");
        type(list, resources.R.id.ibox_password_input, "k3y");
        type(list, resources.R.id.ibox_device_input, "127.0.0.1:2000");
        saveAndReopen(list, CardPaySystemType.IBOX_PRO, resources.R.id.save_button);
        assertEquals("kassa@example.ru", field(list, resources.R.id.ibox_login_input));
        assertEquals("k3y", field(list, resources.R.id.ibox_password_input));
        assertEquals("TTK", field(list, resources.R.id.ibox_reader_type_input));
        assertEquals("127.0.0.1:2000", field(list, resources.R.id.ibox_device_input));
        // The company name is never typed here, yet it is expected after reopening.
        assertEquals("ООО «Городской транспорт»", field(list, resources.R.id.ibox_company_name_input));
        removeAll(list);

        // Ingenico: offered on ARM devices only; its payment core connection.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        addOfType(list, CardPaySystemType.INGENICO.name);
        Desk.pick(list.findViewById(resources.R.id.choice_input), "Платежное ядро");
        saveAndReopen(list, CardPaySystemType.INGENICO, resources.R.id.ingenico_action_button);
        assertEquals("Платежное ядро", field(list, resources.R.id.choice_input));
        removeAll(list);

        // SBP of a bank: the token scanned from a QR code with the field's icon.
        addOfType(list, CardPaySystemType.IBANK_SBP.name);
        type(list, resources.R.id.sbp_device_id_input, "DEV-77");
        type(list, resources.R.id.sbp_account_input, "40702810900000000001");
        scanInto(list, resources.R.id.sbp_token_input, "tok-9f3a");
        saveAndReopen(list, CardPaySystemType.IBANK_SBP, resources.R.id.save_button);
        assertEquals("tok-9f3a", field(list, resources.R.id.sbp_token_input));
        assertEquals("DEV-77", field(list, resources.R.id.sbp_device_id_input));
        assertEquals("40702810900000000001", field(list, resources.R.id.sbp_account_input));
        removeAll(list);

        // Dataphone: the bank's payment core it is bound to.
        addOfType(list, CardPaySystemType.DATAPHONE.name);
        // Like the other chooser fields, this one is picked by its display text and read back as
        // the same text.
        Desk.pick(list.findViewById(ViewIds.typeLayout), "Платежное ядро (ВТБ)");
        saveAndReopen(list, CardPaySystemType.DATAPHONE, ViewIds.saveButton);
        assertEquals("Платежное ядро (ВТБ)", field(list, ViewIds.typeLayout));
        removeAll(list);

        // Sky Tech: the SmartSky driver.
        addOfType(list, CardPaySystemType.SKY_TECH.name);
        Desk.pick(list.findViewById(resources.R.id.driverLayout), "SmartSky");
        saveAndReopen(list, CardPaySystemType.SKY_TECH);
        assertEquals("SmartSky", field(list, resources.R.id.driverLayout));
        removeAll(list);
    }
}
