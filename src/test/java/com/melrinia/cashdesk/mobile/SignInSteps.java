package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.Switch;

import app.resources.ViewIds;

import backend.BackendServer;

import com.google.android.material.textfield.TextInputLayout;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;
import com.melrinia.cashdesk.mobile.views.LoginActivity;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/**
 * The steps a new device takes to its first sign-in: the backend stand-in seeded from
 * backend-seed.json behind the server setting, the launcher, the login screen.
 */
public final class SignInSteps {

    private SignInSteps() {
    }

    /**
     * Starts the stand-in, points the app at it and grants what the start path asks for.
     */
    public static BackendServer startBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackendServer backend = BackendServer.start(new InputStreamReader(
                SignInSteps.class.getResourceAsStream("/backend-seed.json"), StandardCharsets.UTF_8));
        PreferenceAccessor.setString(StringPref.SERVER_URL, backend.getUrl());
        return backend;
    }

    /**
     * Launches the app on an empty device, which shows the login screen.
     */
    public static Activity launchLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity login = Screens.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), 2500);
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
