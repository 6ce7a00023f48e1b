/*
 * Marks a stored receipt as ready for syncing and then starts SyncReceiptsTask asynchronously,
 * which uploads every receipt in that status.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.SyncStatus;

import app.database2.ReceiptDao;
import app.util.CommonUtils;

public class MarkReceiptReadyTask extends BaseAsyncTask<Void> {

    private String receiptKey;

    public MarkReceiptReadyTask(String key) {
        this.receiptKey = key;
    }

    @Override
    public Void doInBackground() {
        // An empty key ends the task with no database work and no sync started.
        if (CommonUtils.isEmpty(receiptKey)) {
            return null;
        }
        ReceiptDao dao = new ReceiptDao();
        Receipt receipt = dao.findById(receiptKey);
        receipt.setSyncStatus(SyncStatus.READY.code);
        dao.saveReceipt(receipt);

        // runAsync lets this task return without waiting for the upload or seeing its result.
        new SyncReceiptsTask(App.getInstance()).runAsync();
        return null;
    }
}
