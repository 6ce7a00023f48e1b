/*
 * Robolectric tests run the MSPOS operations screens against a FiscalCoreEmulator bound to the
 * core's service intent. They check both what the core prints, through
 * ReportsActivityTest.printed, and the state it keeps afterwards. setUp sets the device
 * manufacturer and brand, stores a cashier, binds the core and stores one KktType.MSPOS register.
 * The core field holds the emulator the app is bound to, so tests can preset it, as with OpenDay,
 * and read it back. open starts the operations hub afresh and launches the screen a row asks for,
 * while type, addItem and ringUp fill forms through their TextInputLayouts.
 */
package com.melrinia.cashdesk.mobile.views;

import static com.melrinia.cashdesk.mobile.Desk.awaitText;
import static com.melrinia.cashdesk.mobile.Desk.tap;
import static com.melrinia.cashdesk.mobile.UiWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.database2.KkmInfoTable;

import com.google.android.material.textfield.TextInputLayout;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.enums.OperatingModeManual;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.multisoft.drivers.fiscalcore.FiscalCoreEmulator;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import resources.R;

/**
 * An MSPOS terminal (a Sunmi device) whose fiscal core is the stand-in bound for the core's service
 * intent: its KKT added from the KKT list, and the operations screens, each opened from the MSPOS
 * operations hub.
 */
@RunWith(RobolectricTestRunner.class)
public class MsposOperationsTest {

    /**
     * newRegistrationForm reassigns this field to the emulator it binds, so later assertions read
     * the core the form actually used.
     */
    private FiscalCoreEmulator core;

    @Before
    public void setUp() {
        // Manufacturer and brand are set before any screen starts, so every screen these tests
        // open sees this device kind.
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setBrand("SUNMI");
        Desk.cashier();
        core = ReportsActivityTest.installMsposCore();
        Desk.kkt("mspos-1", KktType.MSPOS, null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /** Taps the hub's row and starts the screen it asks for. */
    private static Activity open(String row) throws Exception {
        Activity hub = Screens.start(new Intent(RuntimeEnvironment.getApplication(), CustomOperationsMsposActivity.class));
        tap(hub, row);
        return Screens.start(shadowOf(hub).getNextStartedActivity());
    }

    /**
     * The forms wrap their fields in TextInputLayout, so text goes into the layout's inner
     * EditText.
     */
    private static void type(Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    /**
     * Joining the lines into one string lets contains, indexOf and endsWith match across printed
     * lines.
     */
    private static String printed() {
        return String.join("\n", ReportsActivityTest.printed());
    }

    @Test
    public void kktAddedOnSunmiTerminal() throws Exception {
        // With the stored record removed, the add flow is what creates the single row checked
        // below.
        new KkmInfoTable().deleteById("mspos-1"); // no KKT stored yet
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), KktListActivity.class));
        list.findViewById(R.id.addKkmButton).performClick();
        // Idling the main looper lets the dialog opened by the click appear before a choice is
        // made in it.
        shadowOf(Looper.getMainLooper()).idle();
        Desk.choose(list, "Фискальный процессинг", "MSPOS");
        tap(list, "Далее");

        ListView kkts = list.findViewById(R.id.kkmList);
        // Polls until the list has drawn exactly one row for the added register.
        until("the KKT listed", () -> kkts.getChildCount() == 1);
        assertEquals(Arrays.asList("MSPOS (robolectric)", "№0123456789012345"), UiWait.texts(kkts.getChildAt(0)));
        // The register reported by the core becomes the organization's default, carrying the
        // core's registration number.
        assertEquals("0000000001012345", new KkmInfoTable().findDefault(Desk.ORGANIZATION_ID).getRegNumber());
    }

    /**
     * Opens the registration form on an unregistered fiscal drive and fills INN, registration
     * number and cashier.
     */
    private Activity newRegistrationForm() throws Exception {
        // The emulator built with false is bound before the form opens, replacing the one setUp
        // bound, so the form reads and registers this one.
        core = new FiscalCoreEmulator(false);
        String pkg = "com.multisoft.drivers.fiscalcore";
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(pkg + ".IFiscalCore").setPackage(pkg), new ComponentName(pkg, pkg + ".FiscalCoreService"), core);
        Activity form = open("Регистрация");
        // The settle and the idle let values loaded from the core land first; otherwise they could
        // overwrite the text typed next.
        UiWait.settle(); // the form is first filled from the core
        shadowOf(Looper.getMainLooper()).idle();

        type(form, R.id.layout_inn, "7701234567");
        type(form, R.id.layout_registration_number, "0000000002054321");
        type(form, R.id.layout_cashier, "Иванов П. С.");
        return form;
    }

    @Test
    public void newFiscalDriveRegistered() throws Exception {
        Activity form = newRegistrationForm();
        tap(form, "Системы налогообложения");
        tap(form, "УСН доход");
        tap(form, "Зарегистрировать ККТ");

        until("the report of registration", () -> printed().contains("ОТЧЁТ О РЕГИСТРАЦИИ"));
        // The core's own record must match the form: state 3 after registering, and the typed INN,
        // registration number and cashier.
        assertEquals(3, core.FNGetState(null));
        assertEquals("7701234567", core.GetTaxId(null));
        assertEquals("0000000002054321", core.GetRegNum(null));
        assertEquals(2, core.GetTaxation(null));
        assertEquals("Иванов П. С.", core.GetRegistrationParameter(1, 1021, null));
    }

    @Test
    public void internetModeSwitchedOnIsRegistered() throws Exception {
        Activity form = newRegistrationForm();
        tap(form, "Режимы работы");
        tap(form, "Применение в Интернет");
        tap(form, "Зарегистрировать ККТ");

        until("the report of registration", () -> printed().contains("ОТЧЁТ О РЕГИСТРАЦИИ"));
        // Operating mode 1 read back from the core must equal INTERNET_USING's value, showing the
        // switched-on mode reached the registration.
        assertEquals(OperatingModeManual.INTERNET_USING.getValue(), core.FNGetOpModeByNum(1, null));
    }

    @Test
    public void reRegistrationAsksForItsReason() throws Exception {
        // The core from setUp is used here, so the form loads existing registration data, which
        // shows "Администратор".
        Activity form = open("Регистрация");
        awaitText(form, "Администратор");

        type(form, R.id.layout_cashier, "Иванов П. С.");
        tap(form, "Перерегистрировать ККТ");
        awaitText(form, "Выберите причину перерегистрации");
        // Without a chosen reason the attempt is refused and nothing is printed.
        assertFalse(printed().contains("ОТЧЁТ О РЕГИСТРАЦИИ"));

        Desk.pick(form, R.id.layout_reason, "Смена реквизитов пользователя");
        Thread.sleep(450); // the button takes one tap in 400 ms
        tap(form, "Перерегистрировать ККТ");
        awaitText(form, "ККТ перерегистрирована");
        assertTrue(printed().contains("ОТЧЁТ О РЕГИСТРАЦИИ"));
        // The new cashier is read from registration 2, the one this re-registration added.
        assertEquals("Иванов П. С.", core.GetRegistrationParameter(2, 1021, null));
    }

    @Test
    public void shiftAndFiscalDriveClosed() throws Exception {
        // A shift is opened directly on the core so the form has one to close.
        core.OpenDay(Desk.CASHIER, null);
        Activity form = open("Регистрация");
        tap(form, "Закрыть смену");
        until("the shift closed", () -> core.GetDayState(null) == 0);

        tap(form, "Закрыть фискальный накопитель");
        Desk.confirm("Закрыть фискальный накопитель? После закрытия пробивать чеки будет нельзя.");
        // State 7 is what the core reports once its fiscal mode is closed, as the wait's
        // description says.
        until("the fiscal mode closed", () -> core.FNGetState(null) == 7);
        String printed = printed();
        // The drive-closing report must come after the shift-1 closing report; if it were missing,
        // indexOf would return -1 and the comparison would fail.
        assertTrue(printed, printed.indexOf("ОТЧЁТ О ЗАКРЫТИИ ФН") > printed.indexOf("ОТЧЁТ О ЗАКРЫТИИ СМЕНЫ 1"));
    }

    @Test
    public void organizationParametersReadAndSaved() throws Exception {
        Activity screen = open("Параметры организации");
        // The screen first shows the organization name the core already holds.
        awaitText(screen, "ООО \"Ромашка\"");
        type(screen, R.id.text_input_org_name, "ООО Василёк");
        type(screen, R.id.text_input_sender_email, "kassa@example.ru");
        tap(screen, "Сохранить");
        // Saving finishes asynchronously, so the test polls the core's sender e-mail rather than
        // the UI.
        until("the parameters saved", () -> "kassa@example.ru".equals(core.GetSenderEmail(null)));

        Activity again = open("Параметры организации");
        awaitText(again, "ООО Василёк");
        // The reopened screen reads its values back from the core, including the address the test
        // never touched.
        assertTrue(UiWait.showsText(again, "г. Москва, ул. Ленина, д. 1"));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp") // a phone tall enough to show the items under the form
    public void freeReceiptWithTwoItemsPrinted() throws Exception {
        Activity screen = open("Свободный чек");
        addItem(screen, "Хлеб", "50.00", "2");
        addItem(screen, "Молоко", "80.00", "1");
        awaitText(screen, "Молоко");

        ringUp(screen, "Расход", "Безналичными", "200");

        // The first receipt of the day makes the core's last receipt number 1.
        until("the receipt closed", () -> core.GetDayLastReceiptNumber(null) == 1);
        String printed = printed();
        // Quantities print with three decimals: 2 × 50.00 = 100.00, plus 80.00, gives ИТОГ 180.00.
        assertTrue(printed, printed.contains("Хлеб 2.000 x 50.00 = 100.00"));
        assertTrue(printed, printed.contains("Молоко 1.000 x 80.00 = 80.00"));
        assertTrue(printed, printed.contains("ИТОГ 180.00"));
        // Though 200 was typed, the card payment line shows the 180.00 total and change 0.00, and
        // these are the last printed lines.
        assertTrue(printed, printed.endsWith("БЕЗНАЛИЧНЫМИ: 180.00\nСДАЧА: 0.00"));
        // Once the receipt is rung up, the screen's item list is cleared.
        until("the list emptied", () -> !UiWait.showsText(screen, "Молоко"));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void freeReceiptRungUpAsSale() throws Exception {
        Activity screen = open("Свободный чек");
        addItem(screen, "Хлеб", "50.00", "1");
        awaitText(screen, "Хлеб");

        ringUp(screen, "Приход", "Наличными", "50");

        until("the receipt closed", () -> core.GetDayLastReceiptNumber(null) == 1);
    }

    /** Fills the free receipt's form (tax system ОСН) and taps the button that rings it up. */
    private static void ringUp(Activity screen, String receiptType, String paymentType, String amount) {
        Desk.pick(screen, R.id.receipt_type_layout, receiptType);
        Desk.pick(screen, R.id.tax_system_layout, "ОСН");
        Desk.pick(screen, R.id.payment_type_layout, paymentType);
        type(screen, R.id.amount_layout, amount);
        tap(screen, "Пробить чек");
    }

    private static void addItem(Activity screen, String name, String price, String quantity) throws Exception {
        Thread.sleep(450); // the buttons take one tap in 400 ms
        // The floating button opens the item dialog, and idling lets it appear before its fields
        // are filled.
        screen.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.textInputName, name);
        type(screen, R.id.textInputPrice, price);
        type(screen, R.id.textInputQuantity, quantity);
        tap(screen, "Добавить");
    }

    @Test
    public void correctionReceiptCarriesItsReason() throws Exception {
        Activity screen = open("Чек коррекции");
        type(screen, R.id.text_input_amount, "250.00");
        type(screen, R.id.text_input_document_number, "15-П");
        tap(screen, "Пробить чек коррекции");

        awaitText(screen, "Отчёт отправлен на печать");
        String printed = printed();
        // The correction prints its amount and the reason "По предписанию", and the typed document
        // number ends the printout.
        assertTrue(printed, printed.contains("ЧЕК КОРРЕКЦИИ 1 250.00 По предписанию"));
        assertTrue(printed, printed.endsWith(" 15-П"));
        // The correction receipt counts as the day's first receipt.
        assertEquals(1, core.GetDayLastReceiptNumber(null));
    }
}
