package com.melrinia.cashdesk.mobile.views;

import static com.melrinia.cashdesk.mobile.Desk.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.database2.KkmInfoTable;
import app.database2.ReceiptDao;
import app.task.RegisterReceiptTask;

import com.google.android.material.textfield.TextInputLayout;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import ru.telrotor.cashbox.sdk.CashboxCoreService;
import salutserver.SalutServer;

/**
 * The KKT types offered only on their own terminals: Prinetec (the in-process cashbox SDK), Salut
 * (the fiscal core's JSON-RPC server) and Shtrih-M (settings only, the code has no driver for it),
 * each added from the KKT list and, where a driver exists, used for a shift and a sale.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceKktTypesTest {

    private SalutServer salut;

    @Before
    public void setUp() {
        Desk.cashier();
    }

    @After
    public void tearDown() throws Exception {
        UiWait.settle();
        if (salut != null) salut.stop();
        AppTestSupport.reset();
    }

    /** The KKT list of the settings with the add button pressed and the type chosen. */
    private static Activity addKkt(String type) throws Exception {
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), KktListActivity.class));
        list.findViewById(resources.R.id.addKkmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Desk.choose(list, "Фискальный процессинг", type);
        tap(list, "Далее");
        return list;
    }

    private static List<String> listedKkt(Activity list) throws InterruptedException {
        ListView kkts = list.findViewById(resources.R.id.kkmList);
        UiWait.until("the KKT listed", () -> kkts.getChildCount() == 1);
        return UiWait.texts(kkts.getChildAt(0));
    }

    /** The shift opened from the reports screen, as the cashier does it. */
    private static Activity openShift() throws Exception {
        Activity reports = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        tap(reports, "Открыть смену");
        Desk.confirm("Открыть новую смену?");
        return reports;
    }

    /** The fare of 45.00 sold for cash, registered on the default KKT off the main thread. */
    private static Receipt sellFare() throws Exception {
        CompletableFuture<RegisterReceiptTask.RegisterReceiptResult> sale = CompletableFuture.supplyAsync(
                () -> new RegisterReceiptTask(null, null, new BigDecimal("45.00"), null,
                        Collections.singletonMap(Desk.FARE_ID, BigDecimal.ONE)).doInBackground());
        UiWait.until("the sale registered", sale::isDone);
        return new ReceiptDao().findById(sale.get().getId());
    }

    @Test
    public void prinetecAddedOnPrinetecTerminalOpensShiftAndRegistersCheck() throws Exception {
        ShadowBuild.setManufacturer("PRINETEC");
        // The SDK's service runs in the app's own process; binding it hands out its local binder.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CashboxCoreService.class),
                Robolectric.setupService(CashboxCoreService.class).onBind(null));
        int printedBefore = CashboxCoreService.getPrinted().size();

        Activity list = addKkt("Prinetec");
        Desk.pick(list, resources.R.id.modelInputLayout, "Меркурий 105-Ф");
        tap(list, "Подключить");
        assertEquals(Arrays.asList("Меркурий 105-Ф", "№0000000000012345"), listedKkt(list));

        openShift();
        UiWait.until("the shift opened", () -> CashboxCoreService.getPrinted().size() > printedBefore);
        assertTrue(CashboxCoreService.getPrinted().get(printedBefore).startsWith("ОТКРЫТИЕ СМЕНЫ"));

        Receipt receipt = sellFare();
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertEquals(Long.valueOf(9999078900012345L), receipt.getFiscalDriveNumber());
        List<String> printed = CashboxCoreService.getPrinted();
        assertEquals("ИТОГ 45.00", printed.get(printed.size() - 1));
    }

    @Test
    public void salutAddedOnWizarposShowsItsInfoKeepsShiftStateAndRegistersCheck() throws Exception {
        ShadowBuild.setManufacturer("WIZARPOS");
        salut = SalutServer.start();
        Activity list = addKkt("Салют");
        ((TextInputLayout) list.findViewById(resources.R.id.salutAddressLayout)).getEditText().setText(salut.getUrl());
        tap(list, "Сохранить");
        // The core's model and serial number, as the list shows the added KKT.
        assertEquals(Arrays.asList("САЛЮТ-12Ф", "№0000000000017777"), listedKkt(list));

        Activity reports = openShift();
        UiWait.until("the shift opened", () -> salut.getPrinted().size() == 1);
        assertTrue(salut.getPrinted().get(0).startsWith("ОТКРЫТИЕ СМЕНЫ 1"));
        // The core reports the shift open, so a second opening is refused before it is sent. The
        // button takes taps 400 ms apart.
        Thread.sleep(500);
        tap(reports, "Открыть смену");
        Desk.confirm("Открыть новую смену?");
        Desk.awaitText(reports, "Смена уже открыта");
        assertEquals(1, salut.getPrinted().size());

        Receipt receipt = sellFare();
        assertEquals(ReceiptStatus.CLOSED, receipt.getStatus());
        assertEquals(Long.valueOf(9999078900017777L), receipt.getFiscalDriveNumber());
        assertEquals(Long.valueOf(1), receipt.getShiftNumber());
        assertTrue(salut.getPrinted().get(1).endsWith("ИТОГ 45.00"));
    }

    @Test
    public void salutRefusalIsShownAndTheSaleIsNotClosed() throws Exception {
        salut = SalutServer.start();
        Desk.kkt("salut-1", KktType.SALUT, salut.getUrl());
        Activity reports = Screens.start(new Intent(RuntimeEnvironment.getApplication(), ReportsActivity.class));
        // No shift is open, so the core refuses the order with its own message.
        Receipt receipt = sellFare();
        Desk.awaitText(reports, "Смена не открыта");
        assertEquals(ReceiptStatus.OPEN, receipt.getStatus());
        assertTrue(salut.getPrinted().isEmpty());
    }

    @Test
    public void shtrihSettingsOnShtrihTerminalEndWhereTheCodeHasNoDriver() throws Exception {
        ShadowBuild.setManufacturer("SHTRIH-M");
        Activity list = addKkt("Штрих-М");
        Desk.pick(list, resources.R.id.kktModel, "Штрих-Нано");
        tap(list, "Далее");
        Desk.choose(list, "USB", "SOCKET");
        ((TextInputLayout) list.findViewById(resources.R.id.addressLayout)).getEditText().setText("192.168.1.50:7778");
        tap(list, "Сохранить");
        // The profile goes to the connection step, which has no Shtrih-M driver to connect with.
        Desk.awaitText(list, "Операция не поддерживается");
        assertNull(new KkmInfoTable().findDefault(Desk.ORGANIZATION_ID));
    }
}
