/*
 * Finishes a password restore by posting the login, session id, confirmed code and new password to
 * the restore finish call. The reply text is not read, so a successful result carries no data.
 */
package registration;

import com.melrinia.cashdesk.mobile.models.RegistrationBean;

import java.util.HashMap;
import java.util.Map;

import app.task.BaseAsyncTask;
import app.util.CommonUtils;

/**
 * Sets the new password of a password restore, quoting the session and the confirmed code.
 */
public class ResetPasswordTask extends BaseAsyncTask<ResetPasswordTask.PasswordResetResult> {

    private RegistrationBean registrationBean;

    public ResetPasswordTask(RegistrationBean registrationBean) {
        this.registrationBean = registrationBean;
    }

    @Override
    public PasswordResetResult doInBackground() {
        Map<String, String> body = new HashMap<>();
        // The login is the phone number with its formatting characters stripped, the same form the
        // earlier restore steps send.
        body.put("login", CommonUtils.stripPhoneChars(registrationBean.phoneNumber));
        body.put("sessionId", registrationBean.sessionId);
        body.put("confirmationCode", registrationBean.code);
        body.put("password", registrationBean.password);

        new RegistrationRequest("password/reset/finish", body).execute();
        return new PasswordResetResult();
    }

    public static class PasswordResetResult {
    }
}
