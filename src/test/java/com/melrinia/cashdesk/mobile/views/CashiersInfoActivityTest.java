/*
 * Sets up a signed-in cashier, a colleague linked to the same trade object and an ATOL KKT stored
 * under "atol-1", then drives the KKT menu and the cashiers screen it asks to open. Slot texts are
 * read back through rows(), which flattens the texts of the list's laid-out rows. A long press on
 * a slot opens a context menu dialog, and the toolbar's first item resets every slot after a
 * confirmation. tearDown resets the App after each test so the next one starts fresh.
 */
package com.melrinia.cashdesk.mobile.views;

import static com.melrinia.cashdesk.mobile.UiWait.until;
import static com.melrinia.cashdesk.mobile.Desk.awaitText;
import static com.melrinia.cashdesk.mobile.Desk.confirm;
import static com.melrinia.cashdesk.mobile.Desk.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.database2.TradeObjectMemberLinkDao;
import app.database2.UserDao;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cashier names stored in an ATOL register (the KKT whose menu offers them, through the ATOL
 * driver's stand-in): listed, one slot given a colleague's name, all reset.
 */
@RunWith(RobolectricTestRunner.class)
public class CashiersInfoActivityTest {

    @Before
    public void setUp() {
        Desk.cashier();
        User colleague = new User();
        colleague.setId("1003");
        colleague.setLogin("79990000003");
        colleague.setLastName("Смирнова");
        colleague.setFirstName("Анна");
        new UserDao().insert(colleague);
        // Without this link the colleague would not belong to the trade object, so the slot's
        // context menu would not offer her.
        new TradeObjectMemberLinkDao().insertLink(colleague.getId(), Desk.TRADE_OBJECT_ID);
        // The id "atol-1" is the same one the test passes to the menu as its "id" extra.
        Desk.kkt("atol-1", KktType.ATOL, Desk.ATOL_USB);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Index i matches slot i only while each row shows exactly one visible text, because the texts
     * of all rows are flattened into one list.
     */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(resources.R.id.cashiersList);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only the rows laid out as views, not every item the adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.addAll(UiWait.texts(list.getChildAt(i)));
        }
        return rows;
    }

    @Test
    public void cashiersListedAssignedAndReset() throws Exception {
        Activity menu = Screens.start(new Intent(RuntimeEnvironment.getApplication(), KktMenuActivity.class)
                .putExtra("id", "atol-1").putExtra("title", "АТОЛ 11Ф"));
        tap(menu, "Кассиры");
        // Tapping only records the intent on the menu's shadow; Screens.start is what creates the
        // cashiers screen from it.
        Activity cashiers = Screens.start(shadowOf(menu).getNextStartedActivity());

        // Connecting writes the signed-in cashier into the first slot; the others are unnamed.
        awaitText(cashiers, "#3 (пусто)");
        assertEquals("Иванов Петр Сергеевич", rows(cashiers).get(0));

        // A long press on an unnamed slot offers the colleagues of the trade object.
        RecyclerView list = cashiers.findViewById(resources.R.id.cashiersList);
        // Child 2 is the third slot, the one just seen as "#3 (пусто)". Idling lets the long click
        // show its dialog before getLatestDialog reads it.
        list.getChildAt(2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog contextMenu = ShadowDialog.getLatestDialog();
        ListView names = ((android.app.AlertDialog) contextMenu).getListView();
        for (int i = 0; i < names.getCount(); i++) {
            // The menu titles are built from the last name and the first name, so the colleague
            // appears as "Смирнова Анна".
            if ("Смирнова Анна".equals(((MenuItem) names.getItemAtPosition(i)).getTitle().toString())) {
                names.performItemClick(names.getChildAt(i), i, i);
            }
        }
        // The name may not be in the list right after the click, so the test waits for it before
        // reading row 2.
        awaitText(cashiers, "Смирнова Анна");
        assertEquals("Смирнова Анна", rows(cashiers).get(2));

        Menu options = ((Toolbar) cashiers.findViewById(resources.R.id.toolbar)).getMenu();
        MenuItem reset = options.getItem(0);
        assertEquals("Сбросить всех кассиров", reset.getTitle().toString());
        // This calls the screen's handler directly rather than clicking the toolbar. confirm then
        // answers its question dialog.
        cashiers.onOptionsItemSelected(reset);
        confirm("Сбросить имена всех кассиров в ККТ?");
        // The rows are re-read on each pass until slot 3 shows its unnamed text again.
        until("slots reset", () -> "#3 (пусто)".equals(rows(cashiers).get(2)));
    }
}
