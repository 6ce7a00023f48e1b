/*
 * Static access point to the app's default shared preferences: each typed getter passes the enum's
 * key and default, and each setter writes one key and commits it. The preferences object comes
 * from App.getInstance() on first use and is then cached in a static field, so the application
 * instance must exist before the first call.
 */
package com.melrinia.cashdesk.mobile.preference;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melrinia.cashdesk.mobile.application.App;

import app.util.CommonUtils;
import app.util.Logger;

/**
 * Класс для доступа к SharedPreferences
 */

public abstract class PreferenceAccessor {

    private static SharedPreferences sharedPreferences = null;

    public static int getInt(IntPref pref) {
        int result;
        try {
            result = getPreferences().getInt(pref.key, pref.defaultValue);
        } catch (Exception e) {
            // SharedPreferences.getInt throws when the key holds a value of another type, such as
            // a string saved under the same key. The stored text is then parsed, so "7" gives 7,
            // and empty or unparsable text falls back to the default.
            Logger.logThrowable(e);
            String str = getStringByKey(pref.key);
            if (CommonUtils.isEmpty2(str)) {
                result = pref.defaultValue;
            } else {
                try {
                    result = Integer.parseInt(str);
                } catch (Exception e1) {
                    Logger.logThrowable(e1);
                    result = pref.defaultValue;
                }
            }
        }
        return result;
    }

    private static SharedPreferences getPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        }
        return sharedPreferences;
    }

    public static String getString(StringPref pref) {
        // The literal text "null" counts as no value and becomes null; the preference is read
        // twice, once for the check and once for the result.
        String result = !"null".equals(getPreferences().getString(pref.key, pref.defaultValue)) ?
                getPreferences().getString(pref.key, pref.defaultValue) : null;
        return result;
    }

    public static String getStringByKey(String key){
        return getPreferences().getString(key, "");
    }

    public static boolean getBool(BoolPref pref) {
        return getPreferences().getBoolean(pref.key, pref.defaultValue);
    }

    public static void setBool(BoolPref pref, boolean value) {
        // commit() writes before returning and blocks the calling thread until then.
        getPreferences().edit().putBoolean(pref.key, value).commit();
    }

    public static void setInt(IntPref pref, int value) {
        getPreferences().edit().putInt(pref.key, value).commit();
    }

    public static void setString(StringPref pref, String value) {
        putString(pref.key, value);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }
}
