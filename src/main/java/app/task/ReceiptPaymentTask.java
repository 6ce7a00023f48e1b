/*
 * Prints a stored receipt on a chosen register and, when printing succeeds, saves the fiscal
 * details and marks the receipt ready. Everything runs under the app-wide receipt lock. The
 * receipt is loaded and refused if already closed, payment names are turned into driver codes, and
 * the slip and receipt are printed. The driver's closing info is then copied onto the receipt
 * before it is saved. A print failure is posted and reported, and gives PaymentResult(false) with
 * the stored receipt unchanged.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;

import app.database2.KkmInfoTable;
import app.database2.ReceiptDao;
import app.database2.ReceiptItemTable;
import app.util.CommonUtils;
import app.util.MapUtils;
import kkt.KkmDriver;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class ReceiptPaymentTask extends KktTask {

    /**
     * KktTask wraps this value once more, so the posted event is a TaskResult holding a
     * PaymentResult.
     */
    public static class PaymentResult extends TaskResult {
        public PaymentResult(Boolean value) {
            super(value);
        }
    }

    private String receiptId;

    /**
     * Maps payment name to amount.
     */
    private Map payments;

    private BigDecimal total;

    public ReceiptPaymentTask(String receiptId, BigDecimal total, Map data, String currentKkmId) {
        // The shared session is used only if this id is the current register; otherwise a
        // connection is opened and closed for this payment.
        super(currentKkmId);
        this.payments = data;
        this.receiptId = receiptId;
        this.total = total;
    }


    private Receipt loadReceipt() {
        ReceiptDao receiptTable = new ReceiptDao();
        Receipt receipt = receiptTable.findById(receiptId);
        // Guards against printing the same receipt twice; the check runs before anything is
        // printed.
        if (receipt.getStatus() == ReceiptStatus.CLOSED) {
            throw new RuntimeException("Чек уже распечатан");
        }
        // The new total is kept only in memory until printing succeeds.
        receipt.setTotalAmount(total);
        return receipt;
    }

    private void applyClosedInfo(Receipt receipt, ClosedReceiptInfo kktInfo, KkmInfo kkmInfo) {
        receipt.setShiftNumber(kktInfo.getShiftNumber());
        receipt.setReceiptNumber(kktInfo.getDocNumber() == null?null:kktInfo.getDocNumber().toString());
        receipt.setStatus(ReceiptStatus.CLOSED);
        // Local time of applying the result; the fiscal time comes from the driver below.
        receipt.setStatusTime(Calendar.getInstance().getTimeInMillis());
        receipt.setKkmId(kkmInfo.getModel()+" "+kkmInfo.getKkmNumber());
        receipt.setFiscalDriveNumber(kktInfo.getFiscalDriveNumber());
        receipt.setFiscalDocumentNumber(kktInfo.getFiscalDocumentNumber());
        receipt.setFiscalSign(kktInfo.getFiscalSign());
        receipt.setFiscalReceiptTime(kktInfo.getFiscalDocumentTime() == null ? null : kktInfo.getFiscalDocumentTime().getTimeInMillis());
    }

    private ClosedReceiptInfo printReceipt(KkmDriver kktDevice, Receipt receipt) {
        ReceiptItemTable receiptItemTable;
        ClosedReceiptInfo kktInfo;
        try {
            // Split without a limit, so trailing empty lines are dropped. Five lines are then fed
            // before the receipt.
            if (!CommonUtils.isEmpty2(receipt.getSlip())) {
                kktDevice.printText(Arrays.asList(receipt.getSlip().split("\n")));
                kktDevice.feedLines(5);
            }

            receiptItemTable = new ReceiptItemTable();
            kktInfo = kktDevice.printReceipt(receiptItemTable.readItems(receiptId), receipt);
            return kktInfo;
        } catch (Exception ex) {
            postError(ex);
            logError(ex);
            return null;
        }
    }

    @SneakyThrows
    @Override
    public PaymentResult execute(KkmDriver kktDevice) {
        // The lock keeps two receipts from being printed and saved at the same time.
        synchronized (App.getReceiptLock()) {
            Receipt receipt = loadReceipt();
            Map paymentAmountsInfo = new HashMap();
            Map kkmParams = kktDevice.getPaymentTypeNames();

            // Payments are keyed by name, but the driver expects its own codes, found by reverse
            // lookup in getPaymentTypeNames. With the emulated driver, {"Наличными": 100} becomes {"0":
            // 100}. An unknown name aborts before anything is printed.
            for (Object type : payments.entrySet()) {
                Map.Entry<String, BigDecimal> entry = (Map.Entry) type;
                Integer kkmType = (Integer) MapUtils.findKeyByValue(kkmParams, entry.getKey());
                if (kkmType == null) {
                    throw new Exception(String.format("Тип оплаты %s не найден", entry.getKey()));
                }
                paymentAmountsInfo.put(String.valueOf(kkmType), entry.getValue());
            }

            receipt.setPaymentAmountsInfo(paymentAmountsInfo);
            ClosedReceiptInfo kktInfo = printReceipt(kktDevice, receipt);
            // Restores the name-keyed map so the saved receipt keeps payment names, not driver
            // codes.
            receipt.setPaymentAmountsInfo(payments);

            if (kktInfo != null) {

                KkmInfo kkmInfo = new KkmInfoTable().findById(kktId);
                applyClosedInfo(receipt, kktInfo, kkmInfo);
                new ReceiptDao().updateReceipt(receipt);
                new MarkReceiptReadyTask(receiptId).doInBackground();

                return new PaymentResult(true);
            }

            return new PaymentResult(false);
        }
    }
}
