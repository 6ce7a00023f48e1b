package registration;

import com.melrinia.cashdesk.mobile.application.App;

import app.logging.ServerLogger;
import app.task.BaseAsyncTask;

/**
 * Finishes removing a KKM whose row is already deleted: closes the shared session when it belongs
 * to that KKM and records the removal in the server journal.
 */
public class KkmDeleteTask extends BaseAsyncTask<Void> {

    private final String kkmId;

    private final String tradeObjectId;

    public KkmDeleteTask(String kkmId, String tradeObjectId) {
        super(false);
        this.kkmId = kkmId;
        this.tradeObjectId = tradeObjectId;
    }

    @Override
    public Void doInBackground() {
        if (App.isCurrentKkm(kkmId)) {
            App.closeConnection();
        }
        ServerLogger.instance.log(String.format("ККТ %s удалена с торгового объекта %s", kkmId, tradeObjectId));
        return null;
    }
}
