package registration;

import java.util.HashMap;
import java.util.Map;

import app.task.BaseAsyncTask;
import app.util.CommonUtils;

import json.JsonUtils;

/**
 * Starts a password restore: the server texts a code to the phone and answers with the session id
 * that the next steps quote: {"sessionId": "..."}.
 */
public class SendSmsTask extends BaseAsyncTask<SendSmsTask.SmsSent> {

    private String phoneNumber;

    public SendSmsTask(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public SmsSent doInBackground() {
        Map<String, String> body = new HashMap<>();
        body.put("login", CommonUtils.stripPhoneChars(phoneNumber));

        String reply = (String) new RegistrationRequest("password/reset", body).execute();
        Map<String, String> result = JsonUtils.parseMap(reply, String.class, String.class);
        return new SmsSent(phoneNumber, result.get("sessionId"));
    }

    public static class SmsSent {
        public final String phoneNumber;
        public final String sessionId;

        public SmsSent(String phoneNumber, String sessionId) {
            this.phoneNumber = phoneNumber;
            this.sessionId = sessionId;
        }
    }
}
