/*
 * Robolectric tests walk from the KKT list into the menu of one stored register and check four
 * things: its toolbar, its buttons, its info screen, and the e-mailing of the driver journal, plus
 * the refusal shown for an emulator. setUp stores a cashier and one KktType.ATOL register with a
 * model and factory number, and openMenu later finds that register by its row text. tearDown
 * resets app state, so each test starts from what setUp stored. Each next screen is started from
 * the intent the previous activity recorded in its Robolectric shadow, so every transition follows
 * what the app actually launched.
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
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;

import app.database2.KkmInfoTable;
import app.task.KktInfoTask;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The menu of one stored KKT, opened from the KKT list: the buttons its type offers, its info
 * screen, and the driver's journal sent by e-mail (an ATOL register, through the ATOL driver's
 * stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class KktMenuActivityTest {

    @Before
    public void setUp() {
        Desk.cashier();
        KkmInfo atol = Desk.kkt("atol-1", KktType.ATOL, Desk.ATOL_USB);
        atol.setModel("АТОЛ 11Ф");
        atol.setKkmNumber("00106700001234");
        // Model and number are set on the record after Desk.kkt returns it, so they reach the list
        // and menu only once written back through update.
        new KkmInfoTable().update(atol);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Starts the list, taps the row whose text is the model set in setUp, then starts whatever
     * activity that tap asked for; each call gives a fresh menu, which lets driverLogEmailed
     * reopen it after the journal exists.
     */
    private static Activity openMenu() throws Exception {
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), KktListActivity.class));
        UiWait.tapListRow(list, "АТОЛ 11Ф");
        return Screens.start(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void menuAndInfoScreenOpen() throws Exception {
        Activity menu = openMenu();
        Toolbar toolbar = menu.findViewById(resources.R.id.toolbar);
        assertEquals("АТОЛ 11Ф", toolbar.getTitle().toString());
        // The subtitle is the factory number prefixed with "№".
        assertEquals("№00106700001234", toolbar.getSubtitle().toString());
        List<String> buttons = UiWait.texts(menu.findViewById(resources.R.id.fragment_container));
        // containsAll checks presence only, so extra buttons or a different order do not fail the
        // assertion.
        assertTrue(buttons.toString(), buttons.containsAll(List.of("Информация о ККТ", "Настройки подключения",
                "Настройки ОФД", "Кассиры", "Отчёты", "Программирование параметров", "Отправить журнал драйвера")));
        // The MSPOS operations entry must not be offered for this register type.
        assertFalse(buttons.contains("Операции MSPOS"));

        tap(menu, "Информация о ККТ");
        Activity info = Screens.start(shadowOf(menu).getNextStartedActivity());
        // Waiting for the number first makes sure the info screen has loaded before its texts are
        // read.
        awaitText(info, "00106700001234");
        List<String> shown = UiWait.texts(info.findViewById(resources.R.id.fragment_container));
        assertTrue(shown.toString(), shown.containsAll(List.of("Модель", "АТОЛ 11Ф", "Заводской номер", "00106700001234")));
    }

    @Test
    public void emulatorMenuActionsUnavailable() throws Exception {
        // The ATOL record from setUp is dropped so the list shows the emulator row this test taps.
        new KkmInfoTable().deleteById("atol-1");
        Desk.kkt("emulator-1", KktType.EMULATOR, null);
        Activity list = Screens.start(new Intent(RuntimeEnvironment.getApplication(), KktListActivity.class));
        UiWait.tapListRow(list, "Эмулятор");
        Activity menu = Screens.start(shadowOf(list).getNextStartedActivity());

        tap(menu, "Информация о ККТ");
        awaitText(menu, "Недоступно для эмулятора ККТ");
        // No activity is launched: the info action is refused in place with the message awaited
        // above.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void driverLogEmailed() throws Exception {
        // Before the driver has ever run there is no journal to send.
        Activity menu = openMenu();
        tap(menu, "Отправить журнал драйвера");
        awaitText(menu, "Журнал драйвера не найден");

        // Once the driver has worked with the register, its journal goes out by e-mail.
        new KktInfoTask("atol-1").doInBackground();
        menu = openMenu();
        tap(menu, "Отправить журнал драйвера");

        // The chooser is read from the application's shadow rather than the menu's, so it is
        // expected to start from the application context.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the e-mail intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Журнал драйвера ККТ АТОЛ 11Ф", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        File journal = new File(attachment.getPath());
        assertEquals("fptr_log.txt", journal.getName());
        // A non-empty file shows the driver really wrote its journal before it was attached.
        assertTrue(journal.length() > 0);
    }
}
