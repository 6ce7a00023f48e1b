package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import app.resources.ViewIds;

import com.google.android.material.textfield.TextInputLayout;
import com.melrinia.cashdesk.mobile.views.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs screens as Android would: starts an activity from an intent, lets its background work and
 * main-thread events run, and follows each activity it starts until one stays; and the steps a new
 * device takes to its first sign-in: the launcher, the login screen.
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

    /**
     * Launches the app on an empty device, which shows the login screen.
     */
    public static Activity launchLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity login = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), 2500);
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /**
     * Fills the login form and taps sign-in; returns the login screen.
     */
    public static Activity signIn(String phone, String password, boolean setPin) throws Exception {
        Activity login = launchLogin();
        ((TextInputLayout) login.findViewById(ViewIds.loginPhone)).getEditText().setText(phone);
        ((TextInputLayout) login.findViewById(ViewIds.loginPassword)).getEditText().setText(password);
        ((Switch) login.findViewById(ViewIds.setPinSwitch)).setChecked(setPin);
        login.findViewById(ViewIds.signInButton).performClick();
        return login;
    }
}
