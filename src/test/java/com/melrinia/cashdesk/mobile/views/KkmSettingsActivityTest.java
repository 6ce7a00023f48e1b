/*
 * Stores a Belnerix KKT that points at one server and connects it on the test thread. It then
 * moves the register to a new server, edits the port on the settings screen opened from the KKT
 * menu, and checks three things: the form first showed the stored values, the new port was kept in
 * the profile, and the app's connection was replaced. An X-report printed through the new
 * connection confirms it reaches the moved server. tearDown settles background tasks before
 * closing the connection and stopping the server.
 */
package com.melrinia.cashdesk.mobile.views;

import static com.melrinia.cashdesk.mobile.Desk.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import app.database2.KkmInfoTable;
import app.task.PrintXReportTask;

import belnerixserver.BelnerixServer;

import com.google.android.material.textfield.TextInputLayout;
import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.Desk;
import com.melrinia.cashdesk.mobile.Screens;
import com.melrinia.cashdesk.mobile.UiWait;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.kkt.bean.belnerix.BelnerixConnectionSettings;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import connection.KkmConnection;

import java.util.Collections;

import json.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * Editing the connection settings of a stored KKT from its menu: the form shows what is stored,
 * the edited settings are checked against the register and kept, and the KKT in use reconnects
 * with them (a Belnerix register on a Vanstone terminal, through the Belnerix server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class KkmSettingsActivityTest {

    /**
     * Kept in a field so tearDown can stop it even when an assertion fails. The old server is
     * stopped inside the test.
     */
    private BelnerixServer moved;

    @Before
    public void setUp() {
        ShadowBuild.setManufacturer("Vanstone");
        Desk.cashier();
    }

    @After
    public void tearDown() throws Exception {
        // Settling first means no background task is still using the connection or the server when
        // they are closed below.
        UiWait.settle();
        App.closeConnection();
        if (moved != null) moved.stop();
        AppTestSupport.reset();
    }

    private static String settings(int port) {
        return "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"login\":\"kassir\",\"password\":\"secret\"}";
    }

    private static EditText field(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getEditText();
    }

    @Test
    public void editedSettingsKeptAndCurrentKktReconnects() throws Exception {
        BelnerixServer old = BelnerixServer.start("kassir", "secret");
        Desk.kkt("belnerix-1", KktType.BELNERIX, settings(old.getPort()));
        // doInBackground runs synchronously here, so the connection exists before
        // App.getConnection is read.
        new DefaultKkmConnectTask().doInBackground();
        // Kept so the check at the end can tell that a new connection object replaced this one.
        KkmConnection before = App.getConnection();

        // The register's server moves to another port.
        old.stop();
        moved = BelnerixServer.start("kassir", "secret");

        Activity menu = Screens.start(new Intent(RuntimeEnvironment.getApplication(), KktMenuActivity.class)
                .putExtra("id", "belnerix-1").putExtra("title", "Белнерикс-Ф"));
        tap(menu, "Настройки подключения");
        Activity edit = Screens.start(shadowOf(menu).getNextStartedActivity());
        assertEquals("127.0.0.1", field(edit, resources.R.id.hostInputLayout).getText().toString());
        // The stored settings still name the old server's port, which the form must show before it
        // is edited.
        assertEquals(String.valueOf(old.getPort()), field(edit, resources.R.id.portInputLayout).getText().toString());

        field(edit, resources.R.id.portInputLayout).setText(String.valueOf(moved.getPort()));
        tap(edit, "Подключить");
        // The screen finishes only after the edited settings have been accepted.
        UiWait.until("the settings screen closed", edit::isFinishing);

        // The profile is JSON and its settings field is JSON again, so the port takes two parses
        // to reach.
        KktProfile stored = JsonUtils.fromJson(new KkmInfoTable().findById("belnerix-1").getProfile(), KktProfile.class);
        assertEquals(moved.getPort(), JsonUtils.fromJson(stored.getSettings(), BelnerixConnectionSettings.class).getPort());
        UiWait.until("the KKT reconnected", () -> App.getConnection() != null && App.getConnection() != before);
        new PrintXReportTask().doInBackground();
        // A single printout on the moved server proves the new connection uses the edited port.
        assertEquals(Collections.singletonList("X-ОТЧЁТ, СМЕНА 0"), moved.getPrinted());
    }
}
