/*
 * Passes the registration details given at construction to the driver's register call and returns
 * null, so callers learn only that it did not throw.
 */
package app.task;

import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;

import kkt.KkmDriver;

/**
 * Registers (fiscalizes) a fiscal register whose fiscal drive awaits fiscalization.
 */
public class SetRegistrationTask extends KktTask<Void> {

    private final KktRegistrationInfo registrationInfo;

    public SetRegistrationTask(KktRegistrationInfo registrationInfo) {
        this.registrationInfo = registrationInfo;
    }

    @Override
    public Void execute(KkmDriver driver) {
        driver.register(registrationInfo);
        return null;
    }
}
