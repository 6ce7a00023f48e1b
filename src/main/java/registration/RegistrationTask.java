package registration;

import com.melrinia.cashdesk.mobile.models.RegistrationBean;

import java.util.HashMap;
import java.util.Map;

import app.task.BaseAsyncTask;
import app.util.CommonUtils;

/**
 * Sets the new password of a password restore, quoting the session and the confirmed code.
 */
public class RegistrationTask extends BaseAsyncTask<RegistrationTask.RegistrationResult> {

    private RegistrationBean registrationBean;

    public RegistrationTask(RegistrationBean registrationBean) {
        this.registrationBean = registrationBean;
    }

    @Override
    public RegistrationResult doInBackground() {
        Map<String, String> body = new HashMap<>();
        body.put("login", CommonUtils.stripPhoneChars(registrationBean.phoneNumber));
        body.put("sessionId", registrationBean.sessionId);
        body.put("confirmationCode", registrationBean.code);
        body.put("password", registrationBean.password);

        new RegistrationRequest("password/reset/finish", body).execute();
        return new RegistrationResult();
    }

    public static class RegistrationResult {
    }
}
