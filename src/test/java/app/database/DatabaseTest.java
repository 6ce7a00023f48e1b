package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database2.KkmInfoTable;
import app.database2.UserDao;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.KkmStatus;
import com.melrinia.cashdesk.mobile.models.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two databases: the app's own (accounts, organizations, trade objects) and one per
 * organization (nomenclature, receipts, KKT and card terminals). Each creates all its tables on
 * first use, and an entity written to either reads back whole.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }

    @Test
    public void createsAllTables() {
        Set<String> main = tables(App.getInstance().getStorage().getReadableDatabase());
        assertTrue(main.containsAll(Arrays.asList("user", "organizations", "user_organization_link",
                "user_trade_object_link", "trade_objects", "READ_NOTIFICATIONS_TABLE", "property", "ibank_sbp_provider")));

        Set<String> perOrganization = tables(new UserDatabaseHelper(RuntimeEnvironment.getApplication(), "org1").getReadableDatabase());
        assertTrue(perOrganization.containsAll(Arrays.asList("nomenclature", "receipt_table", "receipt_item",
                "receipt_history", "kkm_info", "refs_version", "card_ps_table", "trade_object_nomenclature")));
    }

    @Test
    public void entitiesReadBackWhole() {
        User user = new User();
        user.setId("42");
        user.setLogin("79990000001");
        user.setLastName("Иванова");
        user.setPassword("encrypted-password");
        new UserDao().insert(user);
        User read = new UserDao().findById("42");
        assertEquals("79990000001", read.getLogin());
        assertEquals("Иванова", read.getLastName());
        assertEquals("encrypted-password", read.getPassword());

        KkmInfoTable kkts = new KkmInfoTable(new UserDatabaseHelper(RuntimeEnvironment.getApplication(), "org1"));
        KkmInfo kkt = new KkmInfo();
        kkt.setId("kkt-1");
        kkt.setOrganizationId("org1");
        kkt.setModel("Эмулятор");
        kkt.setKkmNumber("0001");
        kkt.setStatus(KkmStatus.ACTIVE);
        kkts.insert(kkt);
        KkmInfo readKkt = kkts.findById("kkt-1");
        assertEquals("Эмулятор", readKkt.getModel());
        assertEquals("0001", readKkt.getKkmNumber());
        assertEquals("org1", readKkt.getOrganizationId());
        assertEquals(KkmStatus.ACTIVE, readKkt.getStatus());
    }
}
