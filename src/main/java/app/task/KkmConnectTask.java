package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.models.KkmInfo;

import app.database2.KkmInfoTable;
import app.resources.ResourceIds;
import connection.KkmConnection;
import json.JsonUtils;
import kkt.KktDriverFactory;

/**
 * Opens a connection to one stored KKM: reads its row, builds the driver for the type in its
 * profile and returns both as a connection. Drivers connect in their constructors. The caller owns
 * the result and must close its driver, or hand it to App.setConnection.
 */
public class KkmConnectTask extends BaseAsyncTask<KkmConnection> {

    private final String kkmId;

    public KkmConnectTask(String kkmId) {
        super(false);
        this.kkmId = kkmId;
    }

    @Override
    public KkmConnection doInBackground() throws Exception {
        KkmInfo kkmInfo = new KkmInfoTable().findById(kkmId);
        if (kkmInfo == null) {
            throw new Exception(App.getInstance().getString(ResourceIds.kktNotFound));
        }
        KktProfile profile = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
        return new KkmConnection(kkmInfo, KktDriverFactory.create(profile));
    }
}
