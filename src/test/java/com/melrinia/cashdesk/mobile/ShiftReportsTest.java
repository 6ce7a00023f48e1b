/*
 * Drives the reports screen's shift buttons through runAction, which taps a labelled action,
 * accepts the confirmation dialog and then polls a condition. The first test points a network
 * register at a local BelnerixServer and reads its printed documents back in order. The second
 * expects the refusal text first from an emulator register, then from a fiscal-processing register
 * served by a local FiscalProcessingServer. Each test starts at most one of the two servers and
 * keeps it in a field, so tearDown can stop it and reset the app's state.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.ReportsActivity;

import app.database2.KkmInfoTable;
import belnerixserver.BelnerixServer;
import fiscalprocessing.FiscalProcessingServer;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The reports screen's shift actions: open shift, X-report and close shift run on a register that
 * has them, and a register without them answers "operation not supported".
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftReportsTest {

    /**
     * Started only by the shift test, so it stays null in the other test; tearDown checks for
     * that.
     */
    private BelnerixServer belnerix;
    /**
     * Started only by the refusal test, so it stays null in the shift test.
     */
    private FiscalProcessingServer processing;

    @After
    public void tearDown() throws Exception {
        if (belnerix != null) belnerix.stop();
        if (processing != null) processing.stop();
        AppTestSupport.reset();
    }

    /**
     * Taps the action with this label, confirms, and waits until done gives true.
     */
    private static void runAction(Activity screen, String label, BooleanSupplier done) throws Exception {
        // The action asks for confirmation first, so nothing runs until the positive button of the
        // latest dialog is clicked on the next line.
        Desk.tap(screen, label);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label is passed along to name the wait while done is polled.
        UiWait.until(label, done);
    }

    @Test
    public void registerOpensShiftPrintsXReportAndClosesShift() throws Exception {
        ShadowBuild.setManufacturer("Vanstone");
        belnerix = BelnerixServer.start("admin", "secret");
        Desk.signIn();
        // The connection settings use the local server's port and the same login and password the
        // server was started with.
        Desk.kkt("kkt-2", KktType.BELNERIX,
                "{\"host\":\"127.0.0.1\",\"port\":" + belnerix.getPort() + ",\"login\":\"admin\",\"password\":\"secret\"}");
        Activity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();

        // Each step waits for one more printed document, so the X-report is requested only after
        // the shift open has printed, and the close only after the X-report; the counts 1, 2, 3
        // fix that order.
        runAction(reports, "Открыть смену", () -> belnerix.getPrinted().size() == 1);
        runAction(reports, "X-отчёт", () -> belnerix.getPrinted().size() == 2);
        runAction(reports, "Закрыть смену", () -> belnerix.getPrinted().size() == 3);

        // All three documents name shift 1, because the report and the close act on the shift
        // opened here.
        assertEquals(Arrays.asList("ОТКРЫТИЕ СМЕНЫ 1", "X-ОТЧЁТ, СМЕНА 1", "ЗАКРЫТИЕ СМЕНЫ 1"), belnerix.getPrinted());
        Desk.awaitText(reports, "Операция выполнена");
    }

    @Test
    public void registersWithoutShiftsSayOperationNotSupported() throws Exception {
        Desk.signIn();
        // In this test an emulator register is expected to refuse shift operations.
        Desk.kkt("kkt-1", KktType.EMULATOR, null);
        Activity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        runAction(reports, "X-отчёт", () -> UiWait.showsText(reports, "Операция не поддерживается"));

        // The token the server is started with is the one later given to Desk.kkt, and the
        // processing URL preference is set before that register is added.
        processing = FiscalProcessingServer.start("connection-token");
        PreferenceAccessor.setString(StringPref.FISCAL_PROCESSING_URL, processing.getUrl());
        // Removes the emulator row, so kkt-3 is the only one left of the two registers added in
        // this test.
        new KkmInfoTable().deleteById("kkt-1");
        Desk.kkt("kkt-3", KktType.FISCAL_PROCESSING, "connection-token");
        // A fresh screen is built for the new register instead of reusing the first one.
        Activity again = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        runAction(again, "Открыть смену", () -> UiWait.showsText(again, "Операция не поддерживается"));
    }
}
