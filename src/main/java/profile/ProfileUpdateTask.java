package profile;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.models.KkmConnectionType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.KkmStatus;

import java.util.UUID;

import app.task.BaseAsyncTask;
import json.JsonUtils;
import kkt.KkmDriver;
import kkt.KktDriverFactory;

/**
 * Checks a KKT connection profile by connecting with it and reading the register's info, then
 * posts the KKM row built from both (sticky, as the task result) for the screen to save. Without
 * a KKM id the row is a new one of the current organization; with one it replaces that KKM's
 * profile.
 */
public class ProfileUpdateTask extends BaseAsyncTask<KkmInfo> {

    private final KktProfile profile;

    private String kkmId;

    public ProfileUpdateTask(KktProfile profile) {
        this.profile = profile;
    }

    public ProfileUpdateTask setKkmId(String kkmId) {
        this.kkmId = kkmId;
        return this;
    }

    @Override
    public KkmInfo doInBackground() throws Exception {
        // A profile that does not connect fails here, before anything is saved.
        KkmDriver driver = KktDriverFactory.create(profile);
        KktInfo info;
        KkmConnectionType connectionType;
        try {
            info = driver.getInfo();
            connectionType = driver.getConnectionType();
        } finally {
            driver.close();
        }

        KkmInfo kkmInfo = new KkmInfo();
        kkmInfo.setId(kkmId != null ? kkmId : UUID.randomUUID().toString());
        kkmInfo.setProfile(JsonUtils.toJson(profile));
        // A register that reports no model is shown under its type's name.
        String model = info != null ? info.getModel() : null;
        kkmInfo.setModel(model != null ? model : App.getInstance().getString(profile.getKktType().getNameResId()));
        if (info != null) {
            kkmInfo.setRegNumber(info.getRegistartionNumber());
            kkmInfo.setKkmNumber(info.getFactoryNumber());
        }
        kkmInfo.setConnectionType(connectionType);
        kkmInfo.setStatus(KkmStatus.ACTIVE);
        kkmInfo.setOrganizationId(App.getInstance().getCurrentTradeObject().getOrganizationId());
        return kkmInfo;
    }
}
