package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.logging.ServerLogger;

import com.google.android.material.navigation.NavigationView;
import com.melrinia.cashdesk.mobile.views.CustomPreferenceActivity;
import com.melrinia.cashdesk.mobile.views.NotificationsListActivity;
import com.melrinia.cashdesk.mobile.views.SettingsActivity;
import com.melrinia.cashdesk.mobile.views.TaxiActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resources.R;

/**
 * A preference changed on the app's preference screen (settings hub → custom preferences) is
 * followed by the code that reads it: with the network journal on, the server calls are written to
 * the journal; turning it off deletes the journal, turning it on again starts a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Rule
    public final ScreenDriver screens = new ScreenDriver();

    private void openFromDrawer(int entry) {
        NavigationView drawer = (NavigationView) screens.current().findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(entry, 0);
    }

    /**
     * From the sale screen: settings, custom preferences, a tap on the preference's row, back to
     * the sale screen. Returns whether the preference is now ticked.
     */
    private boolean togglePreference(String key) throws Exception {
        openFromDrawer(R.id.navSettings);
        screens.screen(SettingsActivity.class);
        screens.click(R.id.customPreferenceButton);
        screens.screen(CustomPreferenceActivity.class);
        screens.text("Параметры приложения");

        ListView rows = (ListView) screens.view(android.R.id.list);
        ListAdapter adapter = rows.getAdapter();
        CheckBoxPreference preference = null;
        for (int position = 0; position < adapter.getCount(); position++) {
            Object item = adapter.getItem(position);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                preference = (CheckBoxPreference) item;
                rows.performItemClick(null, position, adapter.getItemId(position));
            }
        }

        screens.current().onBackPressed();
        screens.screen(SettingsActivity.class);
        screens.current().onBackPressed();
        screens.screen(TaxiActivity.class);
        return preference.isChecked();
    }

    private String journal() throws Exception {
        File file = ServerLogger.instance.getJournal();
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /**
     * Opens the notifications screen, which asks the server for them.
     */
    private void callServer() throws Exception {
        openFromDrawer(R.id.navNotifications);
        screens.screen(NotificationsListActivity.class);
        screens.text("Плановые работы");
        screens.current().onBackPressed();
        screens.screen(TaxiActivity.class);
    }

    @Test
    public void networkJournalPreferenceIsFollowed() throws Exception {
        screens.openSale();
        callServer();
        assertFalse(journal().contains("protected/notifications"));

        assertTrue(togglePreference("network_journal"));
        callServer();
        assertTrue(journal().contains("/transport-api/protected/notifications"));

        assertFalse(togglePreference("network_journal"));
        assertFalse(ServerLogger.instance.getJournal().exists());

        // Turned on again, the journal starts anew.
        assertTrue(togglePreference("network_journal"));
        callServer();
        assertTrue(journal().contains("/transport-api/protected/notifications"));
    }
}
