package com.melrinia.cashdesk.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

import app.logging.FileLogger;
import app.logging.ServerLogger;

import backend.BackendServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

/**
 * Undoes what one test's App installed process-wide, so the next test's App starts as on a fresh
 * device: the App's background work, the default EventBus, the cached preferences, the journal's
 * open file, the snackbar queue, the App's timers and the backend stand-in the test started.
 */
public final class AppTestSupport {

    private static BackendServer backend;

    private AppTestSupport() {
    }

    /**
     * Starts the backend stand-in seeded from the resource, points the app's server setting at it
     * and grants the permissions the start path asks for; reset() stops it.
     */
    public static BackendServer startBackend(String seed) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backend = BackendServer.start(new InputStreamReader(AppTestSupport.class.getResourceAsStream(seed), StandardCharsets.UTF_8));
        PreferenceAccessor.setString(StringPref.SERVER_URL, backend.getUrl());
        return backend;
    }

    public static void reset() throws Exception {
        try {
            // The App's pool outlives the test: work still running would land in the next test's
            // App (its KKT session, its screens), so it ends here first.
            UiWait.settle();
            if (App.getInstance() != null) {
                App.getInstance().clearSession();
            }
        } finally {
            if (backend != null) backend.stop();
            backend = null;
            // The journal's writer stays open on the finished test's files: the next write reopens
            // it in the next test's.
            Field writer = FileLogger.class.getDeclaredField("writer");
            writer.setAccessible(true);
            Closeable open = (Closeable) writer.get(ServerLogger.instance);
            if (open != null) open.close();
            writer.set(ServerLogger.instance, null);
            setStatic(EventBus.class, "defaultInstance", null);
            setStatic(PreferenceAccessor.class, "sharedPreferences", null);
            // A snackbar left showing on a finished test's screen would hold back the next test's.
            setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
