/*
 * Serves as the settings hub. Four throttled buttons open the kkt list, printer, card pay system
 * list and custom preference screens, and initViews must run before bindClickListeners so the
 * fields are set. The custom preference screen is started with request code 0. When it returns
 * RESULT_OK, the KEEP_KKT_CONNECTION_TYPE preference picks whether DefaultKkmConnectTask connects
 * or disconnects, and disconnecting also stops the KKM notifier. The drawer and toolbar are set up
 * in onResume, not in onCreate.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.util.AlertDialogs;
import app.util.RxUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.views.tasks.DefaultKkmConnectTask;

import io.reactivex.functions.Consumer;

public class SettingsActivity extends AbstractActivityWithDrawer {
    // Поля
    private View kktButton;

    private View printerButton;

    private View cpsButton;

    private View customPreferenceButton;

    /**
     * Every subscription goes through addDisposable, and clicksThrottled drops quick repeated
     * taps, so one press opens one screen.
     */
    private void bindClickListeners() {
        addDisposable(RxUtils.clicksThrottled(kktButton).subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) {
                startActivity(new Intent(SettingsActivity.this, KktListActivity.class));
            }
        }));

        addDisposable(RxUtils.clicksThrottled(printerButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                startActivity(new Intent(SettingsActivity.this, PrinterSettingsActivity.class));
            }
        }));

        addDisposable(RxUtils.clicksThrottled(cpsButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                startActivity(new Intent(SettingsActivity.this, CpsListActivity.class));
            }
        }));

        addDisposable(RxUtils.clicksThrottled(customPreferenceButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                // Request code 0 is the only one onActivityResult acts on.
                startActivityForResult(new Intent(SettingsActivity.this, CustomPreferenceActivity.class), 0);
            }
        }));
    }

    private void initViews() {
        // Each field is bound by view id; the ids passed here decide which screen each view opens.
        kktButton = findViewById(ViewIds.advanceButton);

        cpsButton = findViewById(ViewIds.cashRegisterButton);
        printerButton = findViewById(ViewIds.printerButton);

        customPreferenceButton = findViewById(ViewIds.customPreferenceButton);
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.SETTINGS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code is passed to the base class unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            DefaultKkmConnectTask.Action action;

            // true keeps the kkt connected, so CONNECT; false gives DISCONNECT.
            if (PreferenceAccessor.getBool(BoolPref.KEEP_KKT_CONNECTION_TYPE)) {
                action = DefaultKkmConnectTask.Action.CONNECT;
            } else {
                action = DefaultKkmConnectTask.Action.DISCONNECT;

                // The notifier is stopped before the disconnect task is started.
                App.getKkmNotifier().stop();
            }

            new DefaultKkmConnectTask(action).runAsync();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_container_drawer);

        getLayoutInflater().inflate(LayoutIds.activity_settings, (ViewGroup) findViewById(ViewIds.contentLayout));

        initViews();

        bindClickListeners();

        // The first-launch hint shows only on fresh creation, not after recreation, for any
        // non-null EXTRA_FIRST_LAUNCH value.
        if (savedInstanceState == null) {
            if (getIntent().getStringExtra("EXTRA_FIRST_LAUNCH") != null) {
                AlertDialogs.showInfo(SettingsActivity.this, StringIds.afterConfigurationProcessUser, StringIds.youCanAlwaysCheckYourSettings);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume and passes null instead of the saved state.
        setupDrawer(setupToolbar(getString(StringIds.screenSettings)), null);
    }
}
