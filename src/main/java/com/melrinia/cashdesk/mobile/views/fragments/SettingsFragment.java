/*
 * Shows the app's settings screen from an XML preference resource on a white background.
 * Unchecking the "network_journal" checkbox deletes the server logger's journal. The listener
 * always returns true, so every change is accepted and stored.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import app.logging.ServerLogger;
import resources.XmlIds;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(XmlIds.settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.WHITE);

        CheckBoxPreference preference = (CheckBoxPreference) findPreference("network_journal");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A checkbox preference passes its new checked state as a Boolean.
                Boolean enabled = (Boolean)newValue;

                if (!enabled) {
                    ServerLogger.instance.getJournal().delete();
                }

                return true;
            }
        });
    }
}
