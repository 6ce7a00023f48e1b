/*
 * Launches the app from its package launch intent and follows the activities it starts with
 * Screens.follow, then asserts which screen settles. An empty user table leads to LoginActivity,
 * and one inserted User leads to EnterActivity.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.database2.UserDao;

import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.views.EnterActivity;
import com.melrinia.cashdesk.mobile.views.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts from its launcher: the session check sends a new device to sign-in and a device
 * with a stored account to the account list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Application app;

    @Before
    public void grantStartPermissions() {
        app = RuntimeEnvironment.getApplication();
        // Grants these two runtime permissions in the shadow application before each test, so
        // launches run as on a device where they were already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Returns the activity that has started no other activity for 5000 ms.
        return Screens.follow(intent, 5000);
    }

    @Test
    public void emptyDatabaseOpensLogin() throws Exception {
        assertEquals(LoginActivity.class, launch().getClass());
    }

    @Test
    public void storedUserOpensAccountList() throws Exception {
        User user = new User();
        user.setId("17");
        user.setLogin("79990000001");
        user.setFirstName("Анна");
        // Inserted directly through UserDao, with an id, a login and a first name but no password,
        // before the launch reads the table.
        new UserDao().insert(user);

        assertEquals(EnterActivity.class, launch().getClass());
    }
}
