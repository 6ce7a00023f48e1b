/*
 * Settings screen: the container layout with a preferences toolbar and a SettingsFragment placed
 * in its content area.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import com.melrinia.cashdesk.mobile.views.fragments.SettingsFragment;
import ui.BaseActivity;

/**
 * Settings activity
 */
public class CustomPreferenceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityContainer);
        setupToolbarWithSubtitle(
                getString(ResourceIds.preferencesTitle),
                null,
                true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, so it is not added twice.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(
                            ViewIds.contentContainer,
                            new SettingsFragment(),
                            SettingsFragment.class.getName()
                    )
                    .commit();
        }

        // The result is set to OK as soon as the screen opens, so the caller receives RESULT_OK
        // however the screen is left.
        setResult(RESULT_OK);
    }

}
