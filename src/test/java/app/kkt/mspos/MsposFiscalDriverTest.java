package app.kkt.mspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.database2.KkmInfoTable;
import app.database2.OrganizationMemberLinkDao;
import app.database2.OrganizationTable;
import app.database2.TradeObjectDao;
import app.database2.UserDao;
import app.task.DisconnectTask;
import app.task.KktParametersGetTask;
import app.task.KktParametersSetTask;
import app.task.ShiftCloseTask;
import app.task.ShiftOpenTask;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.KktParametersInfo;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.multisoft.drivers.fiscalcore.FiscalCoreEmulator;

import java.math.BigInteger;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import profile.MsposSetupTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * The built-in fiscal core of an MSPOS terminal on a Sunmi device, bound as the service the
 * driver asks for. The driver waits for the binding off the main thread, as the app's tasks do,
 * while the test lets the main looper deliver it.
 */
@RunWith(RobolectricTestRunner.class)
public class MsposFiscalDriverTest {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setBrand("SUNMI");
        Intent intent = new Intent("com.multisoft.drivers.fiscalcore.IFiscalCore");
        intent.setPackage("com.multisoft.drivers.fiscalcore");
        shadowOf(App.getInstance()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.multisoft.drivers.fiscalcore", "FiscalCoreService"), new FiscalCoreEmulator());

        PreferenceAccessor.setString(StringPref.TYPE_OF_CASHIER_NAME_IN_CASHDESK, "3");
        Organization organization = new Organization();
        organization.setId("org-1");
        organization.setName("ООО Ромашка");
        organization.setInn("7700000000");
        new OrganizationTable().insert(organization);
        TradeObject tradeObject = new TradeObject();
        tradeObject.setId("to-1");
        tradeObject.setName("Касса 1");
        tradeObject.setOrganizationId("org-1");
        new TradeObjectDao().insert(tradeObject);
        App.getInstance().setCurrentTradeObject(tradeObject);
        User user = new User();
        user.setId("17");
        user.setLogin("79990000001");
        user.setFirstName("Анна");
        new UserDao().insert(user);
        App.getInstance().setCurrentUser(user);
        new OrganizationMemberLinkDao().createLink("17", "org-1", "Кассир", BigInteger.ONE, "Кассир",
                "Анна", "Иванова", "Петровна", "770000000001");
    }

    @After
    public void tearDown() throws Exception {
        worker.shutdownNow();
        AppTestSupport.reset();
    }

    private <T> T offMain(Callable<T> work) throws Exception {
        Future<T> future = worker.submit(work);
        long end = System.currentTimeMillis() + 15000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    /** Adds the terminal's register as the Sunmi add-KKT path does, and saves it as the default. */
    private KkmInfo addKkt() throws Exception {
        KkmInfo info = offMain(() -> new MsposSetupTask().doInBackground());
        info.setDefault(true);
        new KkmInfoTable().insert(info);
        return info;
    }

    @Test
    public void addedKktCarriesTheCoreSerialNumber() throws Exception {
        KkmInfo info = addKkt();

        KkmInfo stored = new KkmInfoTable().findDefault("org-1");
        assertEquals(info.getId(), stored.getId());
        assertEquals("0123456789012345", stored.getKkmNumber());
        assertEquals("0000000001012345", stored.getRegNumber());
    }

    @Test
    public void organizationParametersAreSavedAndReadBack() throws Exception {
        addKkt();
        KktParametersInfo params = offMain(() -> new KktParametersGetTask().doInBackground().getValue());
        params.setOrgName("ООО Василёк");
        params.setSenderEmail("kassa@example.ru");

        offMain(() -> new KktParametersSetTask(params).doInBackground());

        KktParametersInfo read = offMain(() -> new KktParametersGetTask().doInBackground().getValue());
        assertEquals("ООО Василёк", read.getOrgName());
        assertEquals("kassa@example.ru", read.getSenderEmail());
    }

    private static String printed() {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FiscalCore")) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    @Test
    public void shiftAndFiscalDriveAreClosed() throws Exception {
        addKkt();
        offMain(() -> new ShiftCloseTask().doInBackground());
        ShadowLog.clear();

        offMain(() -> new ShiftOpenTask().doInBackground());
        offMain(() -> new DisconnectTask().doInBackground());

        String printed = printed();
        assertTrue(printed, printed.contains("ОТЧЁТ О ЗАКРЫТИИ СМЕНЫ"));
        assertTrue(printed, printed.indexOf("ОТЧЁТ О ЗАКРЫТИИ ФН") > printed.indexOf("ОТЧЁТ О ЗАКРЫТИИ СМЕНЫ"));
    }
}
