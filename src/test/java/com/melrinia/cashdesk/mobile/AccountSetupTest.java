/*
 * Walks the account screens through the ScreenDriver rule, which launches the app, waits for each
 * named screen, types into fields by id and clicks. SMS codes are fetched from the test backend by
 * the digits-only phone, "79161234567" for the "+7 916 123-45-67" typed in. The second test resets
 * the password of 79990000001, a user already in the backend's seed.
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import app.database2.UserDao;

import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.views.EnterActivity;
import com.melrinia.cashdesk.mobile.views.LoginActivity;
import com.melrinia.cashdesk.mobile.views.OrganizationInfoActivity;
import com.melrinia.cashdesk.mobile.views.PinSetActivity;
import com.melrinia.cashdesk.mobile.views.RegistrationActivity;
import com.melrinia.cashdesk.mobile.views.RestorePasswordActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resources.R;

/**
 * From the sign-in screen: a new user registers with the code the server texted, sets a PIN and
 * can then sign in; a user who forgot the password resets it with a code and signs in with the
 * new one.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {

    @Rule
    public final ScreenDriver screens = new ScreenDriver();

    /**
     * Signs in on the login screen with phone and password, without setting a PIN.
     */
    private void signIn(String phone, String password) throws InterruptedException {
        // Waits for the login screen before typing, so the helper works whether that screen was
        // just launched or reached through add_button.
        screens.screen(LoginActivity.class);
        screens.type(R.id.loginPhone, phone);
        screens.type(R.id.loginPassword, password);
        screens.click(R.id.signInButton);
    }

    @Test
    public void newUserRegistersWithTextedCodeAndSignsIn() throws Exception {
        screens.launch(null);
        screens.screen(LoginActivity.class);
        screens.click(R.id.registerButton);

        screens.screen(RegistrationActivity.class);
        screens.type(R.id.phoneNumberLayout, "+7 916 123-45-67");
        screens.type(R.id.lastNameLayout, "Смирнова");
        screens.type(R.id.firstNameLayout, "Анна");
        screens.type(R.id.patronymicLayout, "Олеговна");
        screens.type(R.id.passwordLayout, "qwerty7");
        ((CheckBox) screens.view(R.id.acceptCheckBox)).setChecked(true);
        screens.click(R.id.registerButton);

        // Waiting for the code field confirms that registration was accepted and the code step was
        // shown.
        screens.view(R.id.confirmationCodeInput);
        screens.type(R.id.confirmationCodeInput, screens.backend.getSmsCode("79161234567"));
        screens.click(R.id.confirmButton);

        screens.screen(PinSetActivity.class);
        // Each digit of the PIN is tapped on the keypad button whose text is that digit. No button
        // is pressed after the last digit; the app moves on by itself.
        for (char digit : "13571357".toCharArray()) {
            screens.text(String.valueOf(digit)).performClick();
        }
        screens.screen(OrganizationInfoActivity.class);
        User stored = new UserDao().findUniqueByColumn("login", "79161234567");
        assertEquals("Анна", stored.getFirstName());
        // The stored user must be marked encrypted once a PIN has been set.
        assertTrue(stored.isEncrypted());

        // Back to the account list, then sign in anew with the password given at sign-up.
        screens.current().onBackPressed();
        screens.screen(EnterActivity.class);
        screens.click(R.id.add_button);
        signIn("+7 916 123-45-67", "qwerty7");
        // signIn sets no PIN, and the dialog that comes after it is confirmed before the
        // organization screen is expected.
        screens.confirmDialog();
        screens.screen(OrganizationInfoActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetWithCodeAndNewOneWorks() throws Exception {
        screens.launch(null);
        screens.screen(LoginActivity.class);
        screens.type(R.id.loginPhone, "+7 999 000-00-01");
        // After the phone is entered, the restore screen's single submit button is pressed three
        // times: to request a code, to send the code and to send the new password.
        screens.click(R.id.phoneEnteredButton);

        screens.screen(RestorePasswordActivity.class);
        screens.click(R.id.submitButton);

        screens.view(R.id.codeLayout);
        screens.type(R.id.codeLayout, screens.backend.getSmsCode("79990000001"));
        screens.click(R.id.submitButton);

        screens.view(R.id.newPasswordLayout);
        screens.type(R.id.newPasswordLayout, "newpass1");
        screens.click(R.id.submitButton);

        signIn("+7 999 000-00-01", "newpass1");
        screens.screen(OrganizationInfoActivity.class);
        // The seeded user's organization screen must show the text "Автобус А 123 ВС 77".
        screens.text("Автобус А 123 ВС 77");
    }
}
