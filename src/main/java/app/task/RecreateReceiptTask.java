/*
 * Replaces a stored receipt with an error copy. copyAsError creates the new receipt from the
 * original id and error. The copy receives the original's OPEN items and its latest card action,
 * and the two receipts are linked to each other. The original is then passed to removeReceipt, and
 * the new id is returned as a string.
 */
package app.task;

import com.melrinia.cashdesk.client.bean.CardPayAction;
import com.melrinia.cashdesk.mobile.models.ActionType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptHistory;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptItemStatus;

import app.database2.ReceiptDao;
import app.database2.ReceiptHistoryTable;
import app.database2.ReceiptItemTable;
import json.JsonUtils;
import app.util.CommonUtils;

import java.util.List;

public class RecreateReceiptTask extends BaseAsyncTask<RecreateReceiptTask.RecreatedReceiptResult> {

    private String receiptKey;

    public RecreateReceiptTask(String receiptId) {
        // true goes to BaseAsyncTask, as with the other tasks here that make their result visible
        // to the caller.
        super(true);
        receiptKey = receiptId;
    }

    @Override
    public RecreatedReceiptResult doInBackground() {
        ReceiptDao dao = new ReceiptDao();
        Receipt receipt = dao.findById(receiptKey);
        Receipt recreatedReceipt = dao.copyAsError(receipt.getId(), receipt.getError());
        // The two receipts point at each other: the copy holds the original's id as main id, and
        // further down the original stores the copy's id as its recreated id.
        recreatedReceipt.setMainReceiptId(String.valueOf(receipt.getId()));
        dao.updateReceipt(recreatedReceipt);

        ReceiptItemTable table = new ReceiptItemTable();
        // Items are still listed under the original key; only those with OPEN status are copied to
        // the new receipt, and the rest stay with the original.
        List<ReceiptItem> items = table.listByReceipt(receiptKey);
        if (items != null) {
            for (ReceiptItem item : items) {
                ReceiptItemStatus status = item.getStatus();
                if (status == ReceiptItemStatus.OPEN) {
                    table.copyItem(recreatedReceipt.getId(), item);
                }
            }
        }

        // A card action is carried over only when the original has a card transaction id and a
        // CARD_ACTION history entry exists; the entry's JSON is parsed back into a CardPayAction
        // and logged against the copy.
        if (CommonUtils.isNotEmpty(receipt.getCardTransactionId())) {
            ReceiptHistoryTable historyTable = new ReceiptHistoryTable();
            ReceiptHistory history = historyTable.findLatest(String.valueOf(receipt.getId()), ActionType.CARD_ACTION);
            if (history != null) {
                CardPayAction action = JsonUtils.fromJson(history.getActionDescription(), CardPayAction.class);
                new ReceiptDao().logCardAction(recreatedReceipt, action);
            }
        }

        // The original is saved with its link to the copy before it goes to removeReceipt.
        receipt.setRecreatedReceiptId(String.valueOf(recreatedReceipt.getId()));
        dao.updateReceipt(receipt);
        dao.removeReceipt(receipt.getId());

        return new RecreatedReceiptResult(String.valueOf(recreatedReceipt.getId()));
    }

    public static class RecreatedReceiptResult {
        private String receiptId;

        private RecreatedReceiptResult(String id) {
            this.receiptId = id;
        }

        public String getReceiptId() {
            return receiptId;
        }
    }
}
