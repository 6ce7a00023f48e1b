package app.task;

import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;

import kkt.KkmDriver;

/**
 * Reads the OFD connection settings stored in a fiscal register; null when the driver keeps none.
 */
public class GetOfdSettingsTask extends KktTask<OfdSettings> {

    public GetOfdSettingsTask(String kktId) {
        super(kktId);
    }

    @Override
    public OfdSettings execute(KkmDriver driver) {
        return driver.getOfdSettings();
    }
}
