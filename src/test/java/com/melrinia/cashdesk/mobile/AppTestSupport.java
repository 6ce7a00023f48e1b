package com.melrinia.cashdesk.mobile;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/**
 * Undoes what one test's App installed process-wide, so the next test's App starts as on a fresh
 * device: the default EventBus, the cached preferences, and the App's timers.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void reset() throws Exception {
        try {
            if (App.getInstance() != null) {
                App.getInstance().clearSession();
            }
        } finally {
            setStatic(EventBus.class, "defaultInstance", null);
            setStatic(PreferenceAccessor.class, "sharedPreferences", null);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
