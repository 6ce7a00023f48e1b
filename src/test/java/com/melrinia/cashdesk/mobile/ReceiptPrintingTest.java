/*
 * Robolectric tests of what the receipt printer outputs after a sale, depending on the print
 * preferences. Every test prints to a local network printer set up by Desk.useNetworkPrinter and
 * uses an emulator cash register. The receipt QR output preference is set to NOT_SHOW for all of
 * them. Two tests sell through TicketActivity.onPayment and wait for the printer's job count to
 * grow. The taxometer test skips the screen: it runs RegisterReceiptTask and PrintReceiptTask
 * directly. The printer's getPrinted() accumulates lines across jobs, so later jobs are read as a
 * sublist after the earlier lines. Printed lines are padded to 32 characters.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.database2.NomenclatureTable;
import app.database2.ReceiptDao;
import app.task.RegisterReceiptTask;

import com.melrinia.cashdesk.mobile.enums.TypeOfOutputQr;
import com.melrinia.cashdesk.mobile.enums.TypeOfPrintReceipt;
import com.melrinia.cashdesk.mobile.enums.TypeOfPrintTransportName;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.PaymentSubject;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.TicketActivity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import netprinter.NetworkPrinterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import print.jobs.PrintReceiptTask;

/**
 * What a sale prints on the receipt printer, as the print preferences say: the cash receipt, which
 * the app's queue prints once the receipt is closed, or the ticket with the link to the receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintingTest {

    /**
     * Local printer; getJobs counts finished jobs, getPrinted returns every line printed so far.
     */
    private NetworkPrinterServer printer;

    @Before
    public void setUp() throws Exception {
        // Starts the local printer and makes it the app's receipt printer, before signing in.
        printer = Desk.useNetworkPrinter();
        Desk.signIn();
        Desk.kkt("kkt-1", KktType.EMULATOR, null);
        // Applies to every test here; the type of print is chosen by each test itself.
        PreferenceAccessor.setString(StringPref.TYPE_OF_OUTPUT_RECEIPT_QR, TypeOfOutputQr.NOT_SHOW.getValue());
    }

    @After
    public void tearDown() throws Exception {
        printer.stop();
        AppTestSupport.reset();
    }

    /**
     * Sells one fare on the selling screen, as its pay button does, and waits for the printer to
     * finish a job.
     */
    private List<String> sellOneFare() throws Exception {
        TicketActivity ticket = (TicketActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class));
        // The job count is taken before paying, so the wait below only succeeds on a job this sale
        // started.
        int jobs = printer.getJobs();
        ticket.onPayment(new BigDecimal("45.00"), null, Collections.singletonMap(Desk.FARE_ID, BigDecimal.ONE), null, null, null);
        UiWait.until("a print job", () -> printer.getJobs() > jobs);
        return printer.getPrinted();
    }

    @Test
    public void closedReceiptIsPrintedByTheQueue() throws Exception {
        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_RECEIPT, TypeOfPrintReceipt.CASH_RECEIPT.getValue());

        List<String> printed = sellOneFare();

        // The header is centred in 32 characters: 8 spaces, the 16 characters of the title, 8
        // spaces.
        assertEquals("        КАССОВЫЙ ЧЕК № 1        ", printed.get(0));
        // Name (9 characters) + 12 spaces + "=45.00 руб." (11) = 32.
        assertTrue(printed.toString(), printed.contains("Маршрут 5            =45.00 руб."));
        assertTrue(printed.toString(), printed.contains("ИТОГ                 =45.00 руб."));
        // The place-of-settlement label and the trade object's name are on separate lines, the
        // name indented by 13 spaces.
        assertTrue(printed.toString(), printed.contains("Место расчетов:                 ")
                && printed.contains("             " + Desk.TRADE_OBJECT_NAME));
        // An empty string when no QR line exists, so the assert fails with a message rather than
        // an exception.
        String qr = printed.stream().filter(line -> line.startsWith("[QR] ")).findFirst().orElse("");
        assertTrue(qr, qr.startsWith("[QR] t=") && qr.endsWith("&s=45.00&fn=0&i=1&fp=0&n=1"));
    }

    @Test
    public void ticketWithLinkPreferencePrintsTheTicketInstead() throws Exception {
        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_RECEIPT, TypeOfPrintReceipt.TICKET_WITH_LINK.getValue());

        List<String> printed = sellOneFare();

        assertEquals("БИЛЕТ НА ОДНУ ПОЕЗДКУ           ", printed.get(0));
        assertTrue(printed.toString(), printed.contains("муниципальный / автобус         "));
        assertTrue(printed.toString(), printed.contains("МАРШРУТ " + Desk.ROUTE_NAME + "               "));
        assertTrue(printed.toString(), printed.contains("СТОИМОСТЬ БИЛЕТА     =45.00 руб."));
        // The ticket's QR links to SERVER_URL + "/transport-api/receipts/" + the receipt's
        // external id.
        String externalId = new ReceiptDao().findAll().get(0).getExternalId();
        assertTrue(printed.toString(), printed.contains("[QR] " + PreferenceAccessor.getString(StringPref.SERVER_URL)
                + "/transport-api/receipts/" + externalId));
        // Checking that no cash receipt follows needs time to pass, so the test sleeps before
        // looking.
        Thread.sleep(1500);
        assertFalse(printer.getPrinted().toString(), printer.getPrinted().toString().contains("КАССОВЫЙ ЧЕК"));
    }

    @Test
    public void taxometerTicketNamesTheTransportOnlyWhenThePreferenceSaysSo() throws Exception {
        Nomenclature trip = new Nomenclature();
        trip.setId("600");
        trip.setName("Поездка");
        trip.setPaymentSubject(PaymentSubject.SERVICE);
        new NomenclatureTable().insert(trip);
        // Runs the task's work synchronously and registers a 150.00 receipt for the trip; the
        // returned id is printed twice below.
        String id = new RegisterReceiptTask(null, null, new BigDecimal("150.00"), null).doInBackground().getId();

        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_TRANSPORT_NAME, TypeOfPrintTransportName.TICKET.getValue());
        // Prints synchronously with the transport name shown only on the ticket.
        new PrintReceiptTask(id).doInBackground();
        UiWait.until("the ticket printed", () -> printer.getJobs() == 1);
        List<String> ticketOnly = printer.getPrinted();
        assertEquals("Поездка                         ", ticketOnly.get(4 + 1));
        assertFalse(ticketOnly.contains("муниципальный / автобус         "));

        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_TRANSPORT_NAME, TypeOfPrintTransportName.TAXOMETER_AND_TICKET.getValue());
        new PrintReceiptTask(id).doInBackground();
        UiWait.until("the second ticket printed", () -> printer.getJobs() == 2);
        // Skips the first job's lines, since getPrinted keeps everything printed so far.
        List<String> both = printer.getPrinted().subList(ticketOnly.size(), printer.getPrinted().size());
        // The transport line now sits at 5 and pushes the trip name to 6.
        assertEquals("муниципальный / автобус         ", both.get(5));
        assertEquals("Поездка                         ", both.get(6));
        // One space fewer than the 45.00 line keeps 32 characters: 16 + 4 + "=150.00 руб." (12).
        assertTrue(both.contains("СТОИМОСТЬ БИЛЕТА    =150.00 руб."));
    }

    @Test
    public void everyTicketOfTheReceiptShowsItsOwnRouteAndPrice() throws Exception {
        PreferenceAccessor.setString(StringPref.TYPE_OF_PRINT_RECEIPT, TypeOfPrintReceipt.TICKET_WITH_LINK.getValue());
        Nomenclature route = new Nomenclature();
        route.setId("700");
        route.setName("Маршрут 7");
        // A grouped parent item; fare 701 below names it as parent, so its ticket shows route
        // "Маршрут 7".
        route.setGrouped(true);
        route.setPaymentSubject(PaymentSubject.SERVICE);
        new NomenclatureTable().insert(route);
        Nomenclature fare = new Nomenclature();
        fare.setId("701");
        fare.setParentId("700");
        fare.setName("Проезд");
        fare.setSellingPrice(new BigDecimal("30.00"));
        fare.setPaymentSubject(PaymentSubject.SERVICE);
        new NomenclatureTable().insert(fare);
        // Insertion order puts Desk.FARE_ID first and 701 second, the order in which the tickets
        // are expected.
        Map<String, BigDecimal> fares = new LinkedHashMap<>();
        fares.put(Desk.FARE_ID, BigDecimal.ONE);
        fares.put("701", BigDecimal.ONE);

        TicketActivity ticket = (TicketActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class));
        // 75.00 is the sum of the two fares, 45.00 + 30.00.
        ticket.onPayment(new BigDecimal("75.00"), null, fares, null, null, null);
        String header = "БИЛЕТ НА ОДНУ ПОЕЗДКУ           ";
        // Waits until both tickets are printed, each starting with the same header.
        UiWait.until("two tickets", () -> Collections.frequency(printer.getPrinted(), header) == 2);

        List<String> printed = printer.getPrinted();
        // Splitting at the last header's index gives everything before the second ticket as the
        // first ticket and the rest as the second.
        List<String> first = printed.subList(0, printed.lastIndexOf(header));
        List<String> second = printed.subList(printed.lastIndexOf(header), printed.size());
        assertTrue(first.toString(), first.contains("МАРШРУТ Маршрут 5               "));
        assertTrue(first.toString(), first.contains("СТОИМОСТЬ БИЛЕТА     =45.00 руб."));
        assertTrue(second.toString(), second.contains("МАРШРУТ Маршрут 7               "));
        assertTrue(second.toString(), second.contains("СТОИМОСТЬ БИЛЕТА     =30.00 руб."));
    }
}
