package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrinia.cashdesk.mobile.enums.TypeOfPrintReceipt;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.PrinterSettingsActivity;
import com.melrinia.cashdesk.mobile.views.SettingsActivity;
import com.melrinia.cashdesk.mobile.views.TicketActivity;

import app.printer.SalutPrinter;
import app.resources.ViewIds;
import netprinter.NetworkPrinterServer;
import salutserver.SalutServer;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * Printer settings, reached from the settings screen: a network printer is chosen and saved, and
 * the test print comes out of it; on a Wizarpos terminal its own "Салют" printer prints the sales.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    /**
     * Local printer that records each print; one test stops it early to simulate a printer that is
     * off.
     */
    private NetworkPrinterServer printer;

    @Before
    public void setUp() throws Exception {
        printer = NetworkPrinterServer.start();
        Desk.signIn();
    }

    @After
    public void tearDown() throws Exception {
        printer.stop();
        AppTestSupport.reset();
    }

    /**
     * Reads the text inside a TextInputLayout; the dropdown fields (printer and connection type)
     * are read the same way.
     */
    private static String field(Activity screen, int fieldId) {
        return ((TextInputLayout) screen.findViewById(fieldId)).getEditText().getText().toString();
    }

    /**
     * Opens the printer settings from the settings screen and fills in the network printer.
     */
    private Activity openAndFillNetworkPrinter() throws Exception {
        Activity screen = openAndPick("GPrinter");
        Desk.pick(screen, ViewIds.connectionType, "SOCKET");
        ((TextInputLayout) screen.findViewById(ViewIds.host)).getEditText().setText("127.0.0.1");
        ((TextInputLayout) screen.findViewById(ViewIds.port)).getEditText().setText(String.valueOf(printer.getPort()));
        return screen;
    }

    /**
     * Starts the printer screen from the intent SettingsActivity recorded, then selects the given
     * printer type in its dropdown.
     */
    private static Activity openAndPick(String printerType) throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(ViewIds.printerButton).performClick();
        Activity screen = Screens.start(shadowOf(settings).getNextStartedActivity());
        // Fails early if the printer button opened any other screen.
        assertEquals(PrinterSettingsActivity.class, screen.getClass());
        Desk.pick(screen, ViewIds.printerType, printerType);
        return screen;
    }

    @Test
    public void chosenPrinterIsSavedAndShownAgain() throws Exception {
        Activity screen = openAndFillNetworkPrinter();
        screen.findViewById(ViewIds.save).performClick();
        // Idling the main looper runs the posted work after saving, so the finish and the toast
        // are in place before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals("Настройки принтера сохранены", ShadowToast.getTextOfLatestToast());
        // A fresh instance has only the stored settings to fill its fields from, so matching
        // values prove they were saved.
        Activity again = Screens.start(new Intent(screen, PrinterSettingsActivity.class));
        assertEquals("GPrinter", field(again, ViewIds.printerType));
        assertEquals("SOCKET", field(again, ViewIds.connectionType));
        assertEquals("127.0.0.1", field(again, ViewIds.host));
        assertEquals(String.valueOf(printer.getPort()), field(again, ViewIds.port));
    }

    /**
     * Returns null while no snackbar is shown; the waits compare with the constant first, so a
     * null simply means "not yet".
     */
    private static String snackbar(Activity screen) {
        TextView text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        return text != null ? text.getText().toString() : null;
    }

    @Test
    public void testPrintComesOutOfThePrinter() throws Exception {
        Activity screen = openAndFillNetworkPrinter();
        screen.findViewById(ViewIds.test).performClick();

        // The test print goes out asynchronously, so both the printed text and the snackbar are
        // polled.
        UiWait.until("the test print", () -> printer.getPrinted().contains("Тестовая печать"));
        UiWait.until("the connection reported", () -> "Подключение установлено".equals(snackbar(screen)));
    }

    @Test
    public void testPrintOnPrinterThatIsOffSaysNotConnected() throws Exception {
        Activity screen = openAndFillNetworkPrinter();
        // Stopping the server before the click makes the connection attempt fail.
        printer.stop();
        screen.findViewById(ViewIds.test).performClick();

        UiWait.until("the failure reported", () -> "Подключение не установлено".equals(snackbar(screen)));
    }

    @Test
    public void salutChosenOnWizarposPrintsTheSaleThroughTheCore() throws Exception {
        // The manufacturer is set first so the app behaves as on a Wizarpos terminal when "Салют"
        // is chosen.
        ShadowBuild.setManufacturer("WIZARPOS");
        SalutServer salut = SalutServer.start();
        // SalutPrinter.baseUrl is static, so the printer talks to the local SalutServer for the
        // rest of this test.
        SalutPrinter.baseUrl = salut.getUrl();
        // An emulator cash register is needed for the sale to produce a closed receipt to print.
        Desk.kkt("kkt-1", KktType.EMULATOR, null);
        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_RECEIPT, TypeOfPrintReceipt.CASH_RECEIPT.getValue());
        Activity screen = openAndPick("Салют");
        screen.findViewById(ViewIds.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Настройки принтера сохранены", ShadowToast.getTextOfLatestToast());

        // The queue prints the closed receipt on the terminal's own printer, through its core.
        TicketActivity ticket = (TicketActivity) Screens.start(new Intent(screen, TicketActivity.class));
        ticket.onPayment(new BigDecimal("45.00"), null, Collections.singletonMap(Desk.FARE_ID, BigDecimal.ONE), null, null, null);
        // A sale of one fare for 45.00 ends in two printed entries: the receipt text, then its QR
        // code.
        UiWait.until("the receipt printed", () -> salut.getPrinted().size() == 2);
        // The printed list is still read after the server is stopped.
        salut.stop();
        assertTrue(salut.getPrinted().get(0), salut.getPrinted().get(0).contains("ИТОГ                 =45.00 руб."));
        // The QR payload carries s=45.00, the sale's total.
        assertTrue(salut.getPrinted().get(1), salut.getPrinted().get(1).matches("\\[QR] t=.*&s=45.00&fn=0&i=1&fp=0&n=1\n"));
    }
}
