package com.galvevik.sdk;

import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

abstract class DispatchEndpoints {
    private static final String[] endpoints = {
            "https://dispatch-api.host-one.example/"
            , "https://dispatch-api.host-two.example/"
            , "https://dispatch-api.host-three.example/"
    };

    /**
     * Returns the array itself, so a caller that writes into it changes the list for every other
     * caller. A dispatcher set in the settings is asked instead of these.
     */
    static String[] getEndpoints() {
        String url = PreferenceAccessor.getString(StringPref.IBOX_DISPATCH_URL);
        if (url != null) {
            return new String[]{url};
        }
        return endpoints;
    }
}
