package registration;

import com.melrinia.cashdesk.mobile.models.RegistrationInfo;
import com.melrinia.cashdesk.mobile.models.User;

import app.task.BaseAsyncTask;

import json.JsonUtils;

/**
 * Sends the session id and the SMS code, which completes the registration. The server answers
 * with the created user; it replaces the user info, keeping the password typed at sign-up so the
 * credentials can be saved next.
 */
public class ConfirmRegistrationTask extends BaseAsyncTask<ConfirmRegistrationTask.ConfirmResult> {

    private RegistrationInfo registrationInfo;

    public ConfirmRegistrationTask(RegistrationInfo registrationInfo) {
        this.registrationInfo = registrationInfo;
    }

    @Override
    public ConfirmResult doInBackground() {
        String reply = (String) new RegistrationRequest("registration/confirm", registrationInfo).execute();
        User user = JsonUtils.fromJson(reply, User.class);
        user.setPassword(registrationInfo.getUserInfo().getPassword());
        registrationInfo.setUserInfo(user);
        return new ConfirmResult(registrationInfo);
    }

    public static class ConfirmResult {
        public final RegistrationInfo registrationInfo;

        public ConfirmResult(RegistrationInfo registrationInfo) {
            this.registrationInfo = registrationInfo;
        }
    }
}
