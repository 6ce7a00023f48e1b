package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.User;

import app.request.ProfileRequest;
import app.request.TokenRequest;

/**
 * Signs in with login and password and loads the user's profile. When the user wants a PIN, the
 * profile (with the password) is returned for the PIN screen, which saves the credentials.
 * Otherwise the credentials are saved here at once under the default PIN, and the result reports
 * success=false, so the caller goes straight to organization choice.
 */
public class LoginTask extends BaseAsyncTask<LoginTask.LoginResult> {

    private String login;
    private String password;
    private boolean setPin;

    public LoginTask(String login, String password, boolean setPin) {
        super(true);
        this.login = login;
        this.password = password;
        this.setPin = setPin;
    }

    @Override
    public LoginResult doInBackground() {
        TokenRequest.TokenResult token = (TokenRequest.TokenResult) new TokenRequest(login, password).execute();
        App.getInstance().setCurrentKey(token.accessToken);

        User user = (User) new ProfileRequest().execute();
        // The profile carries no password; SaveCredentialsTask needs it in plain text to encrypt it.
        user.setPassword(password);

        if (setPin) {
            return new LoginResult(true, user);
        }

        // A null PIN makes SaveCredentialsTask use the default PIN and mark the user unencrypted.
        new SaveCredentialsTask(user, null).doInBackground();
        return new LoginResult(false, user);
    }

    public static class LoginResult {
        public final boolean success;
        public final User user;

        public LoginResult(boolean success, User user) {
            this.success = success;
            this.user = user;
        }
    }
}
