/*
 * Signs in through Screens.signIn against a BackendServer started from a seed file before each
 * test, then follows the next started activity by hand with UiWait.nextStarted and Screens.start.
 * Outcomes are read from three places: the activity started next, the UserDao row for the stored
 * login, and the visible texts. With a PIN, sign-in passes through PinSetActivity, where the PIN
 * is typed twice on its numpad and the stored password must decrypt with it. Without a PIN, the
 * row is expected to be unencrypted. A failure is expected to start nothing and to store no user.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.crypto.PinCipher;
import app.database2.UserDao;
import app.resources.ViewIds;

import backend.BackendServer;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.views.OrganizationInfoActivity;
import com.melrinia.cashdesk.mobile.views.PinSetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.R;

/**
 * First sign-in on a new device against the backend stand-in, from the launcher through the
 * login screen: with and without a PIN, the demo account, a wrong password, a PIN that does not
 * match its repetition.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Application app;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from the same seeded accounts; the handle is kept so that one test can
        // stop the server in the middle of the flow.
        backend = AppTestSupport.startBackend("/backend-seed.json");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /**
     * Clicks the numpad key whose text is each digit in turn, so "2580" presses 2, 5, 8 and then
     * 0.
     */
    private static void typePin(Activity pinScreen, String digits) {
        android.view.View numpad = pinScreen.findViewById(R.id.numpad);
        for (char digit : digits.toCharArray()) {
            UiWait.findText(numpad, String.valueOf(digit)).performClick();
        }
    }

    /**
     * Looks the user up by the stored login, which is the typed phone with only its digits kept,
     * as "+7 999 000-00-01" is stored as "79990000001".
     */
    private static User storedUser(String login) {
        return new UserDao().findUniqueByColumn("login", login);
    }

    @Test
    public void signInWithoutPinOpensOrganizationChoice() throws Exception {
        Screens.signIn("+7 999 000-00-01", "secret", false);

        Intent next = UiWait.nextStarted();
        assertEquals(OrganizationInfoActivity.class.getName(), next.getComponent().getClassName());
        User user = storedUser("79990000001");
        // Without a PIN the password is stored unencrypted.
        assertFalse(user.isEncrypted());
        Activity organizations = Screens.start(next);
        Desk.awaitText(organizations, "ООО «Городской транспорт»");
        Desk.awaitText(organizations, "ООО «Пригородные перевозки»");
    }

    @Test
    public void signInWithPinSavesCredentialsUnderThatPin() throws Exception {
        Screens.signIn("+7 999 000-00-01", "secret", true);

        Intent pinIntent = UiWait.nextStarted();
        assertEquals(PinSetActivity.class.getName(), pinIntent.getComponent().getClassName());
        Activity pinScreen = Screens.start(pinIntent);
        // The second entry repeats the first, and both must match before anything is stored.
        typePin(pinScreen, "2580");
        typePin(pinScreen, "2580");

        Intent next = UiWait.nextStarted();
        assertEquals(OrganizationInfoActivity.class.getName(), next.getComponent().getClassName());
        User user = storedUser("79990000001");
        assertTrue(user.isEncrypted());
        // The stored password is ciphertext; decrypting it with the same PIN digits gives back the
        // typed password.
        assertEquals("secret", PinCipher.decrypt("2580".toCharArray(), user.getPassword()));
    }

    @Test
    public void pinSetWhileTheServerIsUnreachableSignsNobodyIn() throws Exception {
        Screens.signIn("+7 999 000-00-01", "secret", true);
        Activity pinScreen = Screens.start(UiWait.nextStarted());
        // The server goes down after the login form was accepted and before the PIN is confirmed.
        backend.stop();

        typePin(pinScreen, "2580");
        typePin(pinScreen, "2580");
        // Waits for either outcome: an error text naming the loopback address, or a started
        // activity. Peek leaves any intent queued, so the next line still sees it.
        UiWait.until("the sign-in to end", () -> UiWait.texts(pinScreen.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.contains("127.0.0.1")) || shadowOf(app).peekNextStartedActivity() != null);
        // The error is the expected outcome, so no activity is started and no user is stored.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, new UserDao().count());
    }

    @Test
    public void pinSetTwiceMustMatch() throws Exception {
        Screens.signIn("+7 999 000-00-01", "secret", true);
        Activity pinScreen = Screens.start(UiWait.nextStarted());

        typePin(pinScreen, "2580");
        typePin(pinScreen, "2581");
        // A mismatch stores nothing and starts nothing.
        Desk.awaitText(pinScreen, "Пин-коды не совпадают");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, new UserDao().count());

        // The entry starts over: a matching pair now goes through.
        typePin(pinScreen, "2580");
        typePin(pinScreen, "2580");
        assertEquals(OrganizationInfoActivity.class.getName(), UiWait.nextStarted().getComponent().getClassName());
    }

    @Test
    public void demoSignInOpensTheDemoOrganization() throws Exception {
        Activity login = Screens.launchLogin();
        // The demo button needs no typed credentials.
        login.findViewById(ViewIds.demoButton).performClick();

        Intent next = UiWait.nextStarted();
        assertEquals(OrganizationInfoActivity.class.getName(), next.getComponent().getClassName());
        // The current user is the demo account's login.
        assertEquals("70000000000", App.getInstance().getCurrentUser().getLogin());
        // The demo account has one organization, so its trade objects come up at once.
        Activity organizations = Screens.start(next);
        Desk.awaitText(organizations, "Автобус А 123 ВС 77");
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        Activity login = Screens.signIn("+7 999 000-00-01", "wrong", false);

        // The message shows the server's status code ahead of its text.
        Desk.awaitText(login, "400 Неверный логин или пароль");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, new UserDao().count());
    }
}
