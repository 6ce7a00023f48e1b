/*
 * Checks when the organization's default KKT session, read through App.getKkmSession(), is opened
 * and released, and the notification shown while it is held. Each test signs in and registers a
 * KKT with Desk. It then connects it one of three ways: by opening TicketActivity, by ticking the
 * keep-connection preference, or by running DefaultKkmConnectTask directly. kkmNotification()
 * reads the notification with id 0, which must be gone once the session is released. tearDown
 * closes any connection before resetting app state, so no session outlives its test.
 */
package com.melrinia.cashdesk.mobile.views.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.job_service.KkmConnectionService;
import com.melrinia.cashdesk.mobile.views.CustomPreferenceActivity;
import com.melrinia.cashdesk.mobile.views.SettingsActivity;
import com.melrinia.cashdesk.mobile.views.TicketActivity;
import com.melrinia.cashdesk.mobile.views.fragments.SettingsFragment;

import app.kkt.stub.EmulatedKktDevice;
import app.resources.ViewIds;
import app.task.PrintXReportTask;
import belnerix.BelnerixKktDriver;
import belnerixserver.BelnerixServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The default KKT of the organization: connected when the selling screen opens, kept by the
 * settings' keep-connection choice, and let go from the notification's action.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultKkmConnectTaskTest {

    @After
    public void tearDown() throws Exception {
        // Closed before the reset so a session opened by one test is not seen by the next.
        App.closeConnection();
        AppTestSupport.reset();
    }

    private static Notification kkmNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with id 0 is showing, which the release checks rely
        // on.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void sellingScreenConnectsDefaultKkt() throws Exception {
        Desk.signIn();
        Desk.kkt("kkt-1", KktType.EMULATOR, null);

        // Only the selling screen is opened here; the test itself never connects the KKT.
        Screens.start(new Intent(RuntimeEnvironment.getApplication(), TicketActivity.class));

        // The connection comes up off the test thread, so poll for it.
        UiWait.until("the KKT connected", () -> App.getKkmSession() != null);
        // An EMULATOR KKT is served by EmulatedKktDevice.
        assertTrue(App.getKkmSession() instanceof EmulatedKktDevice);
        Notification notification = kkmNotification();
        assertEquals("Касса", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Эмулятор", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Opens the preferences from the settings screen, sets "keep the KKT connected" and comes back.
     */
    private static void setKeepConnection(SettingsActivity settings, boolean keep) throws Exception {
        Thread.sleep(450);
        settings.findViewById(ViewIds.customPreferenceButton).performClick();
        // The preferences screen is started for result, and its intent is reused to build that
        // screen under Robolectric.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        CustomPreferenceActivity preferences = Robolectric.buildActivity(CustomPreferenceActivity.class, intent).setup().get();
        // The settings fragment is looked up by its class name tag to reach the checkbox.
        PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        ((CheckBoxPreference) fragment.findPreference("keep_kkt_connection_type")).setChecked(keep);
        preferences.finish();
        // Delivers the preference screen's result code, with no data, back to the settings screen
        // as the answer to its request.
        shadowOf(settings).receiveResult(intent, shadowOf(preferences).getResultCode(), null);
    }

    @Test
    public void keepConnectionPreferenceConnectsAndLetsGoOfDefaultKkt() throws Exception {
        Desk.signIn();
        Desk.kkt("kkt-1", KktType.EMULATOR, null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        setKeepConnection(settings, true);
        // Ticking keep-connection alone opens the session.
        UiWait.until("the KKT connected", () -> App.getKkmSession() != null);

        setKeepConnection(settings, false);
        // Letting go means both the session and the notification are gone.
        UiWait.until("the KKT let go", () -> App.getKkmSession() == null && kkmNotification() == null);
    }

    @Test
    public void notificationDisconnectsKktThatFailed() throws Exception {
        ShadowBuild.setManufacturer("Vanstone");
        // Loopback Belnerix server with the same login and password that the KKT settings below
        // carry.
        BelnerixServer belnerix = BelnerixServer.start("admin", "secret");
        Desk.signIn();
        // The settings JSON points the KKT at that server's port on loopback.
        Desk.kkt("kkt-2", KktType.BELNERIX,
                "{\"host\":\"127.0.0.1\",\"port\":" + belnerix.getPort() + ",\"login\":\"admin\",\"password\":\"secret\"}");
        // Called on the test thread, so the session exists when the next line checks it, without
        // waiting.
        new DefaultKkmConnectTask().doInBackground();
        assertTrue(App.getKkmSession() instanceof BelnerixKktDriver);

        // The register goes away; the next operation fails and the notification offers to let go.
        belnerix.stop();
        // Runs asynchronously, hence the wait below for the failure notification.
        new PrintXReportTask().runAsync();
        // The failure notification is told apart by its two actions; the second one lets go of the
        // KKT.
        UiWait.until("the failure notified", () -> kkmNotification() != null && kkmNotification().actions != null
                && kkmNotification().actions.length == 2);
        Notification failed = kkmNotification();
        assertEquals("Отключить", failed.actions[1].title.toString());

        // Sending the action's PendingIntent only records a start of KkmConnectionService, so the
        // test builds the service and handles that intent itself.
        failed.actions[1].actionIntent.send();
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KkmConnectionService.class.getName(), serviceIntent.getComponent().getClassName());
        Robolectric.buildService(KkmConnectionService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);

        // Handling that intent releases the session and clears the notification.
        UiWait.until("the KKT let go", () -> App.getKkmSession() == null && kkmNotification() == null);
    }
}
