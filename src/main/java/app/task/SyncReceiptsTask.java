/*
 * Uploads every locally stored receipt in READY sync status and marks each uploaded one
 * SYNCHRONIZED with its server id. doInBackground holds the cashier lock for the whole pass and
 * calls syncReceipt for each receipt. A failing receipt is logged and skipped, so the rest are
 * still sent. The result reports overall success and the last error message recorded.
 */
package app.task;

import android.content.Context;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.SyncStatus;

import app.database2.ReceiptDao;
import app.util.Logger;
import receipt.request.AddReceiptTask;

import java.util.List;

public class SyncReceiptsTask extends BaseAsyncTask<SyncReceiptsTask.SyncResult> {

    private Context context;
    /**
     * Holds the message of the most recent failure; each new failure overwrites it, and it stays
     * null when everything succeeds.
     */
    private String error;

    public SyncReceiptsTask(Context context) {
        this(context, false);
    }

    public SyncReceiptsTask(Context context, boolean notify) {
        super(notify);
        this.context = context;
        // notify goes both to the BaseAsyncTask constructor and to its postResult field; the
        // one-argument constructor passes false.
        this.postResult = notify;
    }

    /**
     * On failure the receipt is not updated, so it keeps READY status and is picked up again on
     * the next sync; the error is recorded and false is returned.
     */
    private boolean syncReceipt(Receipt receipt, ReceiptDao dao) {
        try {
            // выполняем и получаем id чека
            AddReceiptTask.AddReceiptResult result = (AddReceiptTask.AddReceiptResult) new AddReceiptTask(dao.buildAddReceiptRequest(receipt), false).execute();
            // помечаем чек в локальной базе
            receipt.setServerId(result.getReceiptId());
            receipt.setSyncStatus(SyncStatus.SYNCHRONIZED.code);
            dao.updateReceipt(receipt);
            return true;
        } catch (Exception e) {
            Logger.logThrowable(e);
            error = e.getMessage();
        }
        return false;
    }

    @Override
    public SyncResult doInBackground() {
        synchronized (App.getCashierLock()) {
            boolean syncSuccess = true;
            try {
                ReceiptDao dao = new ReceiptDao();
                List<Receipt> readyReceipts = dao.findBySyncStatus(SyncStatus.READY);
                for (Receipt receipt : readyReceipts) {
                    // &= does not short-circuit, so every receipt is still tried after a failure;
                    // results true, false, true give false.
                    syncSuccess &= syncReceipt(receipt, dao);
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncSuccess = false;
                error = e.getMessage();
            }
            return new SyncResult(syncSuccess, error);
        }
    }

    public static class SyncResult {
        public final boolean success;
        public final String error;

        public SyncResult(boolean success, String error) {
            this.success = success;
            this.error = error;
        }
    }
}
