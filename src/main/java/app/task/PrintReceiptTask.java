/*
 * Prints a stored receipt and its items on the cash register, reading both from the local database
 * while holding the app's receipt lock. Success or failure comes back as a BooleanResult.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;

import app.database2.ReceiptDao;
import app.database2.ReceiptItemTable;
import app.logging.ServerLogger;
import kkt.KkmDriver;

import java.util.List;

public class PrintReceiptTask extends KktTask<PrintReceiptTask.BooleanResult> {

    private String receiptKey;

    public PrintReceiptTask(String receiptId) {
        receiptKey = receiptId;
    }

    @Override
    public BooleanResult execute(KkmDriver kkt) {
        try {
            // The lock covers both the reads and the print, so other holders of the same lock
            // cannot change receipts in between.
            synchronized (App.getReceiptLock()) {
                ReceiptItemTable itemTable = new ReceiptItemTable();
                List<ReceiptItem> items = itemTable.readItems(receiptKey);
                ReceiptDao dao = new ReceiptDao();
                Receipt receipt = dao.findById(receiptKey);
                kkt.printReceipt(items, receipt);
                return new BooleanResult(Boolean.TRUE);
            }
        } catch (Throwable e) {
            ServerLogger.instance.logThrowable(e);
            return new BooleanResult(Boolean.FALSE);
        }
    }

    /**
     * Same wrapper shape as in StringWriteTask: a Boolean held through KktTask.TaskResult.
     */
    public static class BooleanResult extends KktTask.TaskResult<Boolean> {

        public BooleanResult(Boolean result) {
            super(result);
        }
    }

}
