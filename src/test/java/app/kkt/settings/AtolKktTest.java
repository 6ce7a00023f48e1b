/*
 * Exercises an ATOL register end to end under Robolectric. Each test first stores a KKT profile
 * under one id through Desk.kkt. It then drives one of five things against that register: a
 * receipt task, the reports screen, the parameter tasks, the OFD settings screen, or the
 * conversion of a stored profile. The simulated driver logs what it prints under the tag "Fptr",
 * so every check on printed text goes through printed(). setUp clears that log and sets up a
 * cashier. tearDown calls AppTestSupport.reset so the next test starts without this one's state.
 */
package app.kkt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import app.database2.KkmInfoTable;
import app.database2.NomenclatureTable;
import app.database2.ReceiptDao;
import app.resources.ViewIds;
import app.task.GetOfdSettingsTask;
import app.task.RegisterReceiptTask;

import com.atol.drivers.fptr.settings.DeviceSettings;
import com.google.android.material.textfield.TextInputLayout;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.TypeOfPrintReceipt;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.AtolReportsActivity;
import com.melrinia.cashdesk.mobile.views.KkmOfdSettingsActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import json.JsonUtils;
import param.GetNumParamTask;
import param.SetNumParamTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * An ATOL register stored as a KKT profile of the current organization, driven through the
 * simulated ATOL driver: sale, reports, program parameters, OFD settings, and the conversion of
 * old XML profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class AtolKktTest {

    /**
     * The id under which every test stores the profile. The reports and OFD screens and the
     * parameter tasks look the register up by this same id.
     */
    private static final String KKT_ID = "atol-1";

    @Before
    public void setUp() {
        PreferenceAccessor.setString(StringPref.TYPE_OF_CASHIER_NAME_IN_CASHDESK, "3");
        Desk.cashier();
        // Clearing the log here drops any driver output from setup, so printed() sees only lines
        // logged during the test body.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, whether it passed or failed, so process-wide state is cleared for
        // the next one.
        AppTestSupport.reset();
    }

    /**
     * Accepts either the JSON settings from jsonSettings() or raw XML from
     * AtolKkt.readDeviceSettings(); the conversion test stores both forms.
     */
    private static void storeKkt(String settings) {
        Desk.kkt(KKT_ID, KktType.ATOL, settings);
    }

    /**
     * Parses the driver's XML settings into a DeviceSettings, maps them with
     * AtolKkt.fromDeviceSettings and serialises the result with JsonUtils. The conversion test
     * expects two calls to give equal strings.
     */
    private static String jsonSettings() {
        DeviceSettings settings = new DeviceSettings();
        settings.fromXML(AtolKkt.readDeviceSettings());
        return JsonUtils.toJson(AtolKkt.fromDeviceSettings(settings));
    }

    /**
     * Returns the "Fptr" log messages in logging order. Each call reads the log afresh, so a later
     * call also sees lines added since the previous one; the report loop relies on this.
     */
    private static List<String> printed() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fptr")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void saleIsPrintedAndReceiptClosed() {
        storeKkt(jsonSettings());
        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_RECEIPT, TypeOfPrintReceipt.CASH_RECEIPT.getValue());
        // One visible, ungrouped, non-custom nomenclature item is stored before the sale, and the
        // receipt task itself is given no item.
        Nomenclature item = new Nomenclature();
        item.setId("n-1");
        item.setName("Проезд");
        item.setVisible(true);
        item.setGrouped(false);
        item.setCustom(false);
        new NomenclatureTable().insert(item);

        // doInBackground is called directly, so the sale runs synchronously on the test thread.
        // Only the amount 150.00 is passed; the other arguments are null.
        RegisterReceiptTask.RegisterReceiptResult result =
                new RegisterReceiptTask(null, null, new BigDecimal("150.00"), null).doInBackground();

        assertTrue(result.getError(), result.isSuccess());
        assertEquals(ReceiptStatus.CLOSED, new ReceiptDao().findById(result.getId()).getStatus());
        // The expected total is formatted with the default locale. Under a locale with a dot
        // separator it reads "ИТОГ 150.00".
        assertTrue(printed().toString(), printed().contains(String.format("ИТОГ %.2f", 150d)));
    }

    @Test
    public void everyReportButtonPrintsItsReport() throws Exception {
        storeKkt(jsonSettings());
        // A separate driver session opens the shift when it is closed, so the Z report pressed
        // last has an open shift. close() ends that session before the screen starts.
        AtolKkt kkt = new AtolKkt(new KktProfile(KktType.ATOL, jsonSettings()));
        if (!kkt.getShiftState().isOpen()) {
            kkt.openShift();
        }
        kkt.close();
        // The screen finds the register through the "id" extra. setup() takes it through create,
        // start and resume.
        ActivityController<AtolReportsActivity> controller = Robolectric.buildActivity(AtolReportsActivity.class,
                new Intent(App.getInstance(), AtolReportsActivity.class).putExtra("id", KKT_ID)).setup();
        AtolReportsActivity activity = controller.get();
        // The Z report comes last; the check after the loop looks for its closing line.
        int[] buttons = {ViewIds.departmentReport, ViewIds.cashiersReport, ViewIds.byClockReport,
                ViewIds.byCountReport, ViewIds.xReport, ViewIds.zReport};
        for (int i = 0; i < buttons.length; i++) {
            // Each click is confirmed by waiting until the line count differs from the count taken
            // just before it. A button that prints nothing therefore fails with its index in the
            // message.
            int before = printed().size();
            activity.findViewById(buttons[i]).performClick();
            UiWait.until("report " + i + " printed", () -> printed().size() != before);
            // The pause gives the print work started by the click time to end before the next
            // button is pressed.
            Thread.sleep(600);
        }
        assertTrue(printed().toString(), printed().contains("ОТЧЁТ О ЗАКРЫТИИ СМЕНЫ"));
        // Taking the controller through pause, stop and destroy ends the screen before tearDown
        // resets the app.
        controller.pause().stop().destroy();
    }

    @Test
    public void programParameterIsWrittenAndReadBack() throws Exception {
        storeKkt(jsonSettings());
        // getValue() is called twice: first for the task result's value, then for the parameter's
        // number as a Double. Parameter 314 reads 60 on the freshly stored register, and after
        // SetNumParamTask writes 30 the same read must give 30.
        assertEquals(Double.valueOf(60d), new GetNumParamTask(KKT_ID, 314).doInBackground().getValue().getValue());

        new SetNumParamTask(KKT_ID, 314, 30).doInBackground();

        assertEquals(Double.valueOf(30d), new GetNumParamTask(KKT_ID, 314).doInBackground().getValue().getValue());
    }

    @Test
    public void ofdSettingsAreSavedAndReadBack() throws Exception {
        storeKkt(jsonSettings());
        // The port field is filled from the register after the screen starts, so the test waits
        // for the stored 7777 before editing the host and port.
        Activity screen = Screens.start(new Intent(App.getInstance(), KkmOfdSettingsActivity.class).putExtra("id", KKT_ID));
        EditText port = ((TextInputLayout) screen.findViewById(ViewIds.ofdPortInput)).getEditText();
        UiWait.until("the register's settings", () -> port.getText().toString().equals("7777"));

        ((TextInputLayout) screen.findViewById(ViewIds.ofdHostInput)).getEditText().setText("ofd.example.ru");
        port.setText("7790");
        // The screen finishes once the save is done, so isFinishing is the signal awaited.
        screen.findViewById(ViewIds.saveButton).performClick();
        UiWait.until("the settings saved", screen::isFinishing);

        // A new task reads the settings straight from the register rather than from the screen.
        // The connection type was not edited and must stay ETHERNET.
        OfdSettings read = new GetOfdSettingsTask(KKT_ID).doInBackground().getValue();
        assertEquals("ofd.example.ru", read.getHost());
        assertEquals(7790, read.getPort());
        assertEquals(OfdSettings.ConnectionType.ETHERNET, read.getConnectionType());
    }

    @Test
    public void xmlProfileIsConvertedAndJsonProfileKept() {
        // Raw XML is stored here. The profile read back must hold exactly what jsonSettings()
        // builds, so storing an XML profile converts it to the JSON form.
        storeKkt(AtolKkt.readDeviceSettings());
        KktProfile converted = JsonUtils.fromJson(new KkmInfoTable().findById(KKT_ID).getProfile(), KktProfile.class);
        assertEquals(jsonSettings(), converted.getSettings());

        new KkmInfoTable().deleteById(KKT_ID);
        // Settings that are already JSON must come back as the same string, with fields and their
        // order unchanged.
        String json = "{\"model\":\"ATOL_30F\",\"connectionType\":\"USB\"}";
        storeKkt(json);
        KktProfile kept = JsonUtils.fromJson(new KkmInfoTable().findById(KKT_ID).getProfile(), KktProfile.class);
        assertEquals(json, kept.getSettings());
    }
}
