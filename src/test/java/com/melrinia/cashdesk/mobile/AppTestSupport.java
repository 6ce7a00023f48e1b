package com.melrinia.cashdesk.mobile;

import app.logging.FileLogger;
import app.logging.ServerLogger;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;

import java.io.Closeable;
import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/**
 * Undoes what one test's App installed process-wide, so the next test's App starts as on a fresh
 * device: the default EventBus, the cached preferences, the App's timers, and the journal's open
 * writer (its file lies in this test's folder).
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void reset() throws Exception {
        if (App.getInstance() != null) {
            App.getInstance().clearSession();
        }
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(PreferenceAccessor.class, "sharedPreferences", null);
        Field writer = FileLogger.class.getDeclaredField("writer");
        writer.setAccessible(true);
        if (writer.get(ServerLogger.instance) != null) {
            ((Closeable) writer.get(ServerLogger.instance)).close();
            writer.set(ServerLogger.instance, null);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
