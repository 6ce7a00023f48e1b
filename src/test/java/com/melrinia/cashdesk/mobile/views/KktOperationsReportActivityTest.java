/*
 * Robolectric tests open the KKT operations report from the reports screen, choose a period, and
 * check what the MSPOS fiscal core prints, read back through ReportsActivityTest.printed. setUp
 * binds the core through installMsposCore before storing the KktType.MSPOS register. The only data
 * the report reads here are closed receipts written by sale with chosen fiscal times. One test
 * checks the printed table for yesterday; the other checks the refusal when the period holds no
 * receipt.
 */
package com.melrinia.cashdesk.mobile.views;

import static com.melrinia.cashdesk.mobile.Desk.awaitText;
import static com.melrinia.cashdesk.mobile.Desk.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.database2.ReceiptDao;
import app.util.DateUtils;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The KKT operations report, opened from the reports screen: the receipts of the chosen period are
 * printed as a table on the default KKT (an MSPOS terminal, whose stand-in prints text).
 */
@RunWith(RobolectricTestRunner.class)
public class KktOperationsReportActivityTest {

    @Before
    public void setUp() {
        Desk.cashier();
        ReportsActivityTest.installMsposCore();
        Desk.kkt("mspos-1", KktType.MSPOS, null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /** A cash sale closed on the register at the given time. */
    private static void sale(String amount, long fiscalTime) {
        ReceiptDao receipts = new ReceiptDao();
        Receipt receipt = receipts.createSaleReceipt(null, null, new BigDecimal(amount), null,
                TaxSystemCode.COMMON, null, null, null);
        receipt.setStatus(ReceiptStatus.CLOSED);
        receipt.setFiscalReceiptTime(fiscalTime);
        receipts.saveReceipt(receipt);
    }

    private Activity openReport() throws Exception {
        Activity reports = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        tap(reports, "Отчёт по операциям ККТ");
        Intent next = shadowOf(reports).getNextStartedActivity();
        assertEquals(KktOperationsReportActivity.class.getName(), next.getComponent().getClassName());
        return Screens.start(next);
    }

    @Test
    public void periodReportPrinted() throws Exception {
        Calendar today = DateUtils.startOfDay(Calendar.getInstance());
        // startOfDay gives today at 00:00; subtracting 12 × 3600 × 1000 = 43,200,000 ms lands on
        // yesterday at 12:00, which the printed row shows as 12:00:00.
        long yesterdayNoon = today.getTimeInMillis() - 12 * 3600 * 1000L;
        sale("45.00", yesterdayNoon);
        // This sale is stamped now, inside today, so it must stay out of a report for yesterday.
        sale("30.00", System.currentTimeMillis());

        Activity report = openReport();
        // The period selector is moved from "Сегодня" to "Вчера" before the report is built.
        Desk.choose(report, "Сегодня", "Вчера");
        tap(report, "Сформировать отчёт");

        awaitText(report, "Отчёт отправлен на печать");
        List<String> printed = ReportsActivityTest.printed();
        // The header range runs from yesterday's date to the date of today's midnight in
        // dd.MM.yyyy, while the receipts heading uses the short dd.MM.yy form.
        String day = new SimpleDateFormat("dd.MM.yyyy").format(new Date(yesterdayNoon));
        String text = String.join("\n", printed);
        assertTrue(text, text.contains("Отчёт по кассовым операциям"));
        assertTrue(text, text.contains(day + " - " + new SimpleDateFormat("dd.MM.yyyy").format(today.getTime())));
        assertTrue(text, text.contains("Чеки за " + new SimpleDateFormat("dd.MM.yy").format(new Date(yesterdayNoon))));
        // printed.contains on the list matches one whole printed line exactly: time, type П,
        // status OK and amount, with the table's padding.
        assertTrue(text, printed.contains("|12:00:00| П |  OK  |  45.00   |"));
        assertFalse("today's sale is outside the period: " + text, text.contains("30.00"));
    }

    @Test
    public void periodWithoutReceiptsRefused() throws Exception {
        sale("30.00", System.currentTimeMillis());

        Activity report = openReport();
        Desk.choose(report, "Сегодня", "Вчера");
        tap(report, "Сформировать отчёт");

        awaitText(report, "Нет чеков за выбранный период");
        // With no receipts in the period, the core logs no lines at all.
        assertTrue(ReportsActivityTest.printed().isEmpty());
    }
}
