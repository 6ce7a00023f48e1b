/*
 * Resolves named values from an Android Context: a device type code, the device id, or any string
 * resource by name. It returns an empty string when the lookup throws. The language is read from
 * the default locale once, when the class loads, so later locale changes are not seen.
 */
package com.galvevik.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import java.util.Locale;

abstract class ResourceHelper {
    private static final String language = Locale.getDefault().getLanguage();
    
    static String getLanguage() {
        return language;
    }
    
    static String getResourceValue(Context ctx,String resourceName) {
        return resolveValue(ctx, resourceName);
    }
    
    private static String resolveValue(Context ctx, String resourceName) {
        String value = "";
        try {
            if (resourceName.equalsIgnoreCase("DeviceType")) {
                int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                // Large and extra-large screens give "2"; small, normal and undefined sizes give
                // "1".
                if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    value = "2";
                } else {
                    value = "1";
                }
            } else if (resourceName.equalsIgnoreCase("device_id")) {
                // a failed lookup of the device id yields null rather than an empty string
                value = null;
                try {
                    value = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
                } catch (Exception e) {
                }
            } else {
                // An unknown name yields id 0, getString then throws, and the outer catch returns
                // an empty string.
                int resId = ctx.getResources().getIdentifier(resourceName, "string", ctx.getPackageName());
                value = ctx.getString(resId);
            }
        } catch (Exception e) {
            value = "";
        }
        return value;
    }
}
