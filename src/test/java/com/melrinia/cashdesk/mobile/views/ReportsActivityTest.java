/*
 * Robolectric tests cover the drawer's reports screen with a FiscalCoreEmulator bound as the MSPOS
 * core. installMsposCore and printed are package-visible so the other tests in this package share
 * them. The first binds a new emulator to the core's service intent; the second reads back each
 * line logged under the "FiscalCore" tag, which is how the emulator's printout is observed. Each
 * test taps an action, answers its confirm dialog, and then checks the printout, the core's state,
 * or the activity launched. The card-settlement tests feed the result back through receiveResult.
 */
package com.melrinia.cashdesk.mobile.views;

import static com.melrinia.cashdesk.mobile.UiWait.until;
import static com.melrinia.cashdesk.mobile.Desk.awaitText;
import static com.melrinia.cashdesk.mobile.Desk.confirm;
import static com.melrinia.cashdesk.mobile.Desk.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.views.cp.IBoxActivity;
import com.multisoft.drivers.fiscalcore.FiscalCoreEmulator;

import app.database2.CardPaySystemTable;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The reports screen of the drawer on an MSPOS terminal, the register whose stand-in does X
 * reports, shifts and voids (the emulator and fiscal processing refuse X reports and shifts and
 * keep no open check to void): each action asks first, then runs on the default KKT, prints, and
 * says the operation is done.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsActivityTest {

    /**
     * The service is bound through this package: the intent action is the package plus
     * ".IFiscalCore" and the component is the package plus ".FiscalCoreService".
     */
    static final String MSPOS_CORE = "com.multisoft.drivers.fiscalcore";

    FiscalCoreEmulator core;

    /** The MSPOS fiscal core service the driver binds, with what it prints. */
    static FiscalCoreEmulator installMsposCore() {
        // Each call creates a new emulator, so callers must keep the returned instance to inspect
        // the core the app is bound to.
        FiscalCoreEmulator core = new FiscalCoreEmulator();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MSPOS_CORE + ".IFiscalCore").setPackage(MSPOS_CORE),
                new ComponentName(MSPOS_CORE, MSPOS_CORE + ".FiscalCoreService"), core);
        return core;
    }

    static List<String> printed() {
        // Lines come back in the order they were logged, so the indexOf comparisons elsewhere
        // reflect print order.
        return ShadowLog.getLogsForTag("FiscalCore").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Before
    public void setUp() {
        Desk.cashier();
        core = installMsposCore();
        Desk.kkt("mspos-1", KktType.MSPOS, null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private Activity open() throws Exception {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
    }

    @Test
    public void xReportPrinted() throws Exception {
        Activity reports = open();
        tap(reports, "X-отчёт");
        confirm("Напечатать X-отчёт?");

        awaitText(reports, "Операция выполнена");
        // With no shift opened yet, the X report carries shift number 0 and the cashier stored by
        // Desk.cashier.
        assertTrue(printed().toString(), printed().contains("X-ОТЧЁТ, СМЕНА 0, Иванов Петр Сергеевич"));
    }

    @Test
    public void shiftOpenedAndClosed() throws Exception {
        Activity reports = open();
        tap(reports, "Открыть смену");
        confirm("Открыть новую смену?");
        until("shift opened", () -> printed().contains("ОТЧЁТ ОБ ОТКРЫТИИ СМЕНЫ 1 Иванов Петр Сергеевич"));
        awaitText(reports, "Операция выполнена");

        tap(reports, "Закрыть смену");
        confirm("Закрыть текущую смену? Следующая смена откроется при первой продаже.");
        until("shift closed", () -> printed().contains("ОТЧЁТ О ЗАКРЫТИИ СМЕНЫ 1 Иванов Петр Сергеевич"));
        // After closing, the core's day state reads 0.
        assertEquals(0, core.GetDayState(null));
    }

    @Test
    public void shiftActionRefusedInWrongState() throws Exception {
        Activity reports = open();
        tap(reports, "Закрыть смену");
        confirm("Закрыть текущую смену? Следующая смена откроется при первой продаже.");
        // Closing with no open shift is refused with a message rather than printed.
        awaitText(reports, "Смена не открыта");

        core.OpenDay("Иванов Петр Сергеевич", null);
        tap(reports, "Открыть смену");
        confirm("Открыть новую смену?");
        awaitText(reports, "Смена уже открыта");
        // The day number staying at 1 shows the refused open did not start a second shift.
        assertEquals(1, core.GetDayNumber(null));
    }

    @Test
    public void openCheckVoided() throws Exception {
        // A sale broken off after its first item leaves the receipt open in the register.
        core.OpenRec(1, null);
        // A receipt of type 1 is opened on the core with one item, leaving an open document for
        // the screen to void.
        core.PrintRecItem("1", "45.00", "Проезд", "", null);

        Activity reports = open();
        tap(reports, "Аннулировать чек");
        confirm("Аннулировать открытый чек? Все его позиции будут удалены.");

        awaitText(reports, "Операция выполнена");
        assertTrue(printed().contains("ДОКУМЕНТ АННУЛИРОВАН"));
        // With no document left open, the shift can be closed.
        core.CloseDay("Иванов Петр Сергеевич", null);
        // Closing the day straight after the void and reading state 0 shows the void left no
        // document open.
        assertEquals(0, core.GetDayState(null));
    }

    @Test
    public void settlementStartedForConfiguredSystem() throws Exception {
        Desk.cardPaySystem(CardPaySystemType.IBOX_PRO, "{}");
        Activity reports = open();
        tap(reports, "Сверка итогов по картам");
        confirm("Выполнить сверку итогов по банковским картам?");

        ShadowActivity.IntentForResult started = shadowOf(reports).getNextStartedActivityForResult();
        assertEquals(IBoxActivity.class.getName(), started.intent.getComponent().getClassName());
        // The settlement flag and the stored pay system's id, passed as a string, tell
        // IBoxActivity to settle with that configuration.
        assertTrue(started.intent.getBooleanExtra("settlement", false));
        String id = String.valueOf(new CardPaySystemTable().findFirst().getId());
        assertEquals(id, started.intent.getStringExtra("id"));

        // The terminal screen hands back its settlement message, which the screen shows.
        shadowOf(reports).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SETTLEMENT_MESSAGE", "Итоги совпали"));
        // The screen shows the SETTLEMENT_MESSAGE extra from the returned intent.
        awaitText(reports, "Итоги совпали");
    }

    @Test
    public void bluePadReconciliationResult() throws Exception {
        Desk.cardPaySystem(CardPaySystemType.DATAPHONE, "{\"type\":\"BLUE_PAD_50\"}");
        Activity reports = open();
        tap(reports, "Сверка итогов по картам");
        confirm("Выполнить сверку итогов по банковским картам?");
        ShadowActivity.IntentForResult started = shadowOf(reports).getNextStartedActivityForResult();
        // For a DATAPHONE configured with type BLUE_PAD_50, an implicit intent with this action is
        // started instead of an activity class.
        assertEquals("com.sccp.gpb.emv.RECONCILIATION", started.intent.getAction());

        // Success: the totals are shown and the bank's slip is printed on the KKT line by line.
        shadowOf(reports).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("transaction_response_code", "000")
                .putExtra("reconciliation_summary_local", "1500.00")
                .putExtra("reconciliation_summary_bank", "1500.00")
                .putExtra("reconciliation_summary_difference", "0.00")
                .putExtra("slip", "СВЕРКА ИТОГОВ\nИТОГИ СОВПАЛИ"));
        // The result dialog lists code, terminal total, bank total and difference on separate
        // lines; the slip is printed split at its newline.
        assertTrue(UiWait.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                "Код ответа: 000\nСумма итогов терминала: 1500.00\nСумма итогов банка: 1500.00\nСумма Расхождения: 0.00\n"));
        until("slip printed", () -> printed().containsAll(Arrays.asList("СВЕРКА ИТОГОВ", "ИТОГИ СОВПАЛИ")));
        awaitText(reports, "Операция выполнена");

        // Any other code, or a cancel without data, shows the terminal's error.
        shadowOf(reports).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("transaction_response_code", "00")
                .putExtra("error_description", "Нет связи с банком"));
        assertTrue(UiWait.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                "Код ответа: 00\nОписание ошибки: Нет связи с банком"));
        // A cancel with null data leaves both fields null, and they are shown as the text "null".
        shadowOf(reports).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(UiWait.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                "Код ответа: null\nОписание ошибки: null"));
    }
}
