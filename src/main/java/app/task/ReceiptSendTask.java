/*
 * Sends a ready receipt with its slip lines to the register, but only on an MsposFiscalDriver; any
 * other driver gives SendResult(false). When the cashier name is missing, it and the cashier INN
 * are filled from the app's values. Any throwable is logged to the server and turned into
 * SendResult(false). A print error caught inside saveReceipt is posted there and leaves the result
 * true.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.models.Receipt;

import app.kkt.mspos.MsposFiscalDriver;
import app.logging.ServerLogger;
import kkt.KkmDriver;

import java.util.List;

public class ReceiptSendTask extends KktTask {

    public static class SendResult extends TaskResult {
        public SendResult(Boolean value) {
            super(value);
        }
    }

    private List slipLines;

    private Receipt receipt;

    /**
     * Uses the default KktTask constructor, so the current register session is used.
     */
    public ReceiptSendTask(Receipt receipt, List slipLines) {
        this.receipt = receipt;
        this.slipLines = slipLines;
    }

    private ClosedReceiptInfo saveReceipt(KkmDriver kktDevice, Receipt receipt) {
        ClosedReceiptInfo kktInfo;
        try {
            // The slip lines go in as the driver's item list.
            kktInfo = kktDevice.printReceipt(slipLines, receipt);
            return kktInfo;
        } catch (Exception ex) {
            postError(ex);
            logError(ex);
            return null;
        }
    }

    @Override
    public TaskResult doInBackground() {
        // The SendResult itself is posted, not wrapped in another TaskResult: the receipt screen
        // subscribes to SendResult.
        return (TaskResult) super.doInBackground().getValue();
    }

    @Override
    public SendResult execute(KkmDriver kktDevice) {
        try {
            synchronized (App.getReceiptLock()) {
                if (kktDevice instanceof MsposFiscalDriver) {
                    if (receipt.getCashierName() == null) {
                        receipt.setCashierName(App.getInstance().getCashierName());
                        receipt.setCashierInn(App.getInstance().getOrganizationInn());
                    }

                    saveReceipt(kktDevice, receipt);
                } else {
                    throw new RuntimeException("Недоступное действие");
                }
            }

            return new SendResult(true);
        } catch (Throwable e) {
            ServerLogger.instance.log(e);
            return new SendResult(false);
        }
    }
}
