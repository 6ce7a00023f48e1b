package registration;

import com.melrinia.cashdesk.mobile.models.RegistrationInfo;
import com.melrinia.cashdesk.mobile.models.User;

import java.util.Map;

import app.task.BaseAsyncTask;
import app.util.CommonUtils;

import json.JsonUtils;

/**
 * Sends the new user's details. The server texts a confirmation code to the phone and answers
 * with the session id that the confirmation must quote: {"sessionId": "..."}.
 */
public class RegistrationSubmitTask extends BaseAsyncTask<RegistrationSubmitTask.SmsCodeRequested> {

    private RegistrationInfo registrationInfo;

    public RegistrationSubmitTask(RegistrationInfo registrationInfo) {
        this.registrationInfo = registrationInfo;
    }

    @Override
    public SmsCodeRequested doInBackground() {
        User userInfo = registrationInfo.getUserInfo();
        // Logins are kept as digits only, as the sign-in screen looks them up.
        userInfo.setLogin(CommonUtils.stripPhoneChars(userInfo.getLogin()));

        String reply = (String) new RegistrationRequest("registration", userInfo).execute();
        Map<String, String> result = JsonUtils.parseMap(reply, String.class, String.class);
        registrationInfo.setSessionId(result.get("sessionId"));
        return new SmsCodeRequested(registrationInfo);
    }

    public static class SmsCodeRequested {
        public final RegistrationInfo registrationInfo;

        public SmsCodeRequested(RegistrationInfo registrationInfo) {
            this.registrationInfo = registrationInfo;
        }
    }
}
