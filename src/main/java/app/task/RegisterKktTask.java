package app.task;

import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;

import kkt.KkmDriver;

/**
 * Changes the registration of a fiscal register in fiscal mode (re-registration). The task itself
 * is the result value, so the screen can tell this result from the others it receives.
 */
public class RegisterKktTask extends KktTask<RegisterKktTask> {

    private final KktRegistrationInfo registrationInfo;

    public RegisterKktTask(KktRegistrationInfo registrationInfo) {
        this.registrationInfo = registrationInfo;
    }

    @Override
    public RegisterKktTask execute(KkmDriver driver) {
        driver.updateRegistration(registrationInfo);
        return this;
    }
}
