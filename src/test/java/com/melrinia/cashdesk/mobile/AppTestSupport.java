package com.melrinia.cashdesk.mobile;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;

import app.logging.FileLogger;
import app.logging.ServerLogger;

import java.io.Closeable;
import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/**
 * Undoes what one test's App installed process-wide, so the next test's App starts as on a fresh
 * device: the default EventBus, the cached preferences, the journal's open file, and the App's timers.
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
            // The journal's writer stays open on the finished test's files: the next write reopens
            // it in the next test's.
            Field writer = FileLogger.class.getDeclaredField("writer");
            writer.setAccessible(true);
            Closeable open = (Closeable) writer.get(ServerLogger.instance);
            if (open != null) open.close();
            writer.set(ServerLogger.instance, null);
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
