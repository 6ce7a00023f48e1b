package com.melrinia.cashdesk.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Runs screens as Android would: starts an activity from an intent, lets its background work and
 * main-thread events run, and follows each activity it starts until one stays.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Starts the intent's activity and follows each activity it starts; returns the one that has
     * started nothing for quietMs.
     */
    public static Activity follow(Intent intent, long quietMs) throws Exception {
        Activity activity = start(intent);
        long quietUntil = System.currentTimeMillis() + quietMs;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
                quietUntil = System.currentTimeMillis() + quietMs;
            } else {
                // Background work posts its results to the main thread meanwhile.
                Thread.sleep(20);
            }
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }
}
