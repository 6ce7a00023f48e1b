/*
 * Abstract form for OFD settings whose submit passes the settings to the attached host only when
 * the subclass reports them valid.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;

public abstract class OfdSettingsFragment extends BaseInputFragment {
    public abstract boolean isSettingsValid();
    public abstract OfdSettings getSettings();
    public abstract void setSettings(OfdSettings ofdSettings);
    public abstract boolean isEditable();

    public interface OfdSettingsCallback {
        void onSettingsSubmitted(OfdSettings ofdSettings);
    }

    public void submit() {
        // The host must implement OfdSettingsCallback. Invalid settings produce no callback at
        // all.
        if(isSettingsValid())
            ((OfdSettingsCallback)callbackHost).onSettingsSubmitted(getSettings());
    }
}
