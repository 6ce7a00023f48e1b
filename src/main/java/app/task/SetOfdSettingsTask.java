package app.task;

import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;

import kkt.KkmDriver;

/**
 * Writes OFD connection settings to a fiscal register. The result value is null.
 */
public class SetOfdSettingsTask extends KktTask<Void> {

    private final OfdSettings settings;

    public SetOfdSettingsTask(String kktId, OfdSettings settings) {
        super(kktId);
        this.settings = settings;
    }

    @Override
    public Void execute(KkmDriver driver) {
        driver.setOfdSettings(settings);
        return null;
    }
}
