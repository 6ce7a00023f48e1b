package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.ReportsActivity;

import app.database2.KkmInfoTable;
import belnerixserver.BelnerixServer;
import fiscalprocessing.FiscalProcessingServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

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

    private BelnerixServer belnerix;
    private FiscalProcessingServer processing;

    @After
    public void tearDown() throws Exception {
        if (belnerix != null) belnerix.stop();
        if (processing != null) processing.stop();
        SignedIn.signOut();
        AppTestSupport.reset();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static View labelled(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Taps the action with this label, confirms, and waits until done gives true.
     */
    private static void runAction(Activity screen, String label, Callable<Boolean> done) throws Exception {
        labelled(screen.getWindow().getDecorView(), label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(label, SignedIn.await(5000, done));
    }

    @Test
    public void registerOpensShiftPrintsXReportAndClosesShift() throws Exception {
        ShadowBuild.setManufacturer("Vanstone");
        belnerix = BelnerixServer.start("admin", "secret");
        SignedIn.cashier();
        SignedIn.defaultKkt("kkt-2", "Белнерикс", KktType.BELNERIX,
                "{\"host\":\"127.0.0.1\",\"port\":" + belnerix.getPort() + ",\"login\":\"admin\",\"password\":\"secret\"}");
        Activity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();

        runAction(reports, "Открыть смену", () -> belnerix.getPrinted().size() == 1);
        runAction(reports, "X-отчёт", () -> belnerix.getPrinted().size() == 2);
        runAction(reports, "Закрыть смену", () -> belnerix.getPrinted().size() == 3);

        assertEquals(Arrays.asList("ОТКРЫТИЕ СМЕНЫ 1", "X-ОТЧЁТ, СМЕНА 1", "ЗАКРЫТИЕ СМЕНЫ 1"), belnerix.getPrinted());
        assertNotNull(SignedIn.await(2000, () -> texts(reports).contains("Операция выполнена")));
    }

    @Test
    public void registersWithoutShiftsSayOperationNotSupported() throws Exception {
        SignedIn.cashier();
        SignedIn.defaultKkt("kkt-1", "Эмулятор", KktType.EMULATOR, null);
        Activity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        runAction(reports, "X-отчёт", () -> texts(reports).contains("Операция не поддерживается"));

        processing = FiscalProcessingServer.start("connection-token");
        PreferenceAccessor.setString(StringPref.FISCAL_PROCESSING_URL, processing.getUrl());
        new KkmInfoTable().deleteById("kkt-1");
        SignedIn.defaultKkt("kkt-3", "Фискальный процессинг", KktType.FISCAL_PROCESSING, "connection-token");
        Activity again = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        runAction(again, "Открыть смену", () -> texts(again).contains("Операция не поддерживается"));
    }
}
