/*
 * Hosts the printer settings fragment. Once the fragment reports finished settings, they are
 * serialized to JSON, stored in the PRINTER_SETTINGS preference, confirmed with a toast, and the
 * screen closes. The result of a connection check arrives as a sticky Boolean event and is shown
 * as one of two short snackbars.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;
import android.widget.Toast;

import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.fragments.PrinterSettingsFragment;

import json.JsonUtils;

import app.printer.PrinterSettings;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.util.SnackbarUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.BaseActivity;

public class PrinterSettingsActivity extends BaseActivity implements PrinterSettingsFragment.PrinterSettingsListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityContainer);
        replaceFragment(PrinterSettingsFragment.newInstance(), ViewIds.mainContainer);
    }

    @Override
    public void onSettingsReady(PrinterSettings printerSettings) {
        // Settings are stored as a JSON string, so readers of this preference must parse it back
        // into PrinterSettings.
        PreferenceAccessor.setString(StringPref.PRINTER_SETTINGS, JsonUtils.toJson(printerSettings));
        Toast.makeText(this, StringIds.printerSettingsSaved, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCheckConnectionResponse(Boolean isSuccess) {
        EventBus.getDefault().removeStickyEvent(isSuccess);
        // Unboxes the event, so true shows the first message and false shows the second.
        if (isSuccess) {
            SnackbarUtils.showShortSnackbar(PrinterSettingsActivity.this, "Подключение установлено");
        } else {
            SnackbarUtils.showShortSnackbar(PrinterSettingsActivity.this, "Подключение не установлено");
        }
    }
}
