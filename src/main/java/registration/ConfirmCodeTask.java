package registration;

import com.melrinia.cashdesk.mobile.models.RegistrationBean;
import com.melrinia.cashdesk.mobile.models.ResetPassConfirmationRequest;

import app.task.BaseAsyncTask;
import app.util.CommonUtils;

/**
 * Checks the SMS code of a password restore. A rejected code fails the request; an accepted one
 * passes the restore data on to the new password step.
 */
public class ConfirmCodeTask extends BaseAsyncTask<ConfirmCodeTask.CodeConfirmed> {

    private RegistrationBean registrationBean;

    public ConfirmCodeTask(RegistrationBean registrationBean) {
        this.registrationBean = registrationBean;
    }

    @Override
    public CodeConfirmed doInBackground() {
        new RegistrationRequest("password/reset/confirm", new ResetPassConfirmationRequest(
                CommonUtils.stripPhoneChars(registrationBean.phoneNumber),
                registrationBean.sessionId,
                registrationBean.code)).execute();
        return new CodeConfirmed(registrationBean);
    }

    public static class CodeConfirmed extends RegistrationBean {

        public CodeConfirmed(RegistrationBean confirmed) {
            super(confirmed.sessionId, confirmed.phoneNumber, confirmed.code, confirmed.password);
        }
    }
}
