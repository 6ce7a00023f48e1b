/*
 * Walks the sale screen's navigation drawer and the settings hub through their entries. Each
 * helper opens one screen, checks its class, presses Back and waits for the screen it came from.
 * Because of that, every call starts from the same screen as the call before it.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.material.navigation.NavigationView;
import com.melrinia.cashdesk.mobile.views.CpsListActivity;
import com.melrinia.cashdesk.mobile.views.CurrentUserProfileActivity;
import com.melrinia.cashdesk.mobile.views.CustomPreferenceActivity;
import com.melrinia.cashdesk.mobile.views.HelpActivity;
import com.melrinia.cashdesk.mobile.views.KktListActivity;
import com.melrinia.cashdesk.mobile.views.NotificationsListActivity;
import com.melrinia.cashdesk.mobile.views.PrinterSettingsActivity;
import com.melrinia.cashdesk.mobile.views.ReceiptsHistoryActivity;
import com.melrinia.cashdesk.mobile.views.ReportsActivity;
import com.melrinia.cashdesk.mobile.views.SettingsActivity;
import com.melrinia.cashdesk.mobile.views.TaxiActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resources.R;

/**
 * The navigation drawer of the sale screen opens each of its screens, its header the profile of
 * the signed-in user; Back returns to the sale screen. The settings hub opens its own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Rule
    public final ScreenDriver screens = new ScreenDriver();

    /**
     * entry is a drawer menu id, screen is the Activity class it must open, and title is a text
     * that screen must show. The menu action is performed directly, without sliding the drawer
     * open.
     */
    private void openFromDrawer(int entry, Class<? extends Activity> screen, String title) throws Exception {
        NavigationView drawer = (NavigationView) screens.current().findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(entry, 0);
        // Compares classes exactly, so a subclass of the expected screen would fail.
        assertEquals(screen, screens.screen(screen).getClass());
        screens.text(title);

        // Back must lead to TaxiActivity again; otherwise the next call would look up the drawer
        // on the wrong screen, and findViewById would return null.
        screens.current().onBackPressed();
        screens.screen(TaxiActivity.class);
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        screens.openSale();

        openFromDrawer(R.id.navReceiptsHistory, ReceiptsHistoryActivity.class, "История чеков");
        openFromDrawer(R.id.navReports, ReportsActivity.class, "Отчёты");
        openFromDrawer(R.id.navNotifications, NotificationsListActivity.class, "Уведомления");
        openFromDrawer(R.id.navSettings, SettingsActivity.class, "Настройки");
        openFromDrawer(R.id.navHelp, HelpActivity.class, "Помощь");

        NavigationView drawer = (NavigationView) screens.current().findViewById(R.id.navigationView);
        // The header is the drawer's first header view; tapping it must open the profile screen.
        drawer.getHeaderView(0).performClick();
        screens.screen(CurrentUserProfileActivity.class);
        screens.text("Профиль");
    }

    /**
     * button is a view id on the settings hub. Back must return to SettingsActivity so that the
     * next button is tapped there.
     */
    private void openFromHub(int button, Class<? extends Activity> screen) throws Exception {
        screens.click(button);
        assertEquals(screen, screens.screen(screen).getClass());
        screens.current().onBackPressed();
        screens.screen(SettingsActivity.class);
    }

    @Test
    public void settingsHubOpensItsScreens() throws Exception {
        NavigationView drawer = (NavigationView) screens.openSale().findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.navSettings, 0);
        screens.screen(SettingsActivity.class);

        // The ids' names do not match what they open: advanceButton leads to KktListActivity and
        // cashRegisterButton to CpsListActivity.
        openFromHub(R.id.advanceButton, KktListActivity.class);
        openFromHub(R.id.cashRegisterButton, CpsListActivity.class);
        openFromHub(R.id.printerButton, PrinterSettingsActivity.class);
        openFromHub(R.id.customPreferenceButton, CustomPreferenceActivity.class);
    }
}
