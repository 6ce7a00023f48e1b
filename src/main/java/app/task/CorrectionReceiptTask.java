/*
 * Prints a correction receipt through the register driver, then, unless skipDevice is set, records
 * it locally as a closed cash receipt and marks it ready. The driver call happens in every case;
 * skipDevice only decides whether the local record is written. The default KktTask constructor is
 * used, so the current register session serves, or a register is looked up.
 */
package app.task;

import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;

import app.database2.KkmInfoTable;
import app.database2.ReceiptDao;
import kkt.KkmDriver;

import java.math.BigDecimal;

public class CorrectionReceiptTask extends KktTask {

    private BigDecimal amount;

    private ReceiptType receiptType;

    private CorrectionPaymentType paymentType;

    private EnumVat vat;

    private CorrectionReason reason;

    private String comment;

    private long docTime;

    private String userName;

    private TaxSystemCode taxSystem;

    private boolean skipDevice;

    public CorrectionReceiptTask(BigDecimal amount, ReceiptType receiptType, CorrectionPaymentType paymentType, EnumVat vat, CorrectionReason reason, String comment, long docTime, String userName, TaxSystemCode taxSystem, boolean skipDevice) {
        this.amount = amount;
        this.receiptType = receiptType;
        this.paymentType = paymentType;
        this.vat = vat;
        this.reason = reason;
        this.comment = comment;
        this.docTime = docTime;
        this.userName = userName;
        this.taxSystem = taxSystem;
        this.skipDevice = skipDevice;
    }

    @Override
    public Void execute(KkmDriver kktDevice) {

        // The driver's reasonDate receives docTime, its reasonComment receives comment and its
        // reasonDocNum receives the userName field.
        ClosedReceiptInfo kktInfo = kktDevice.printCorrectionReceipt(amount, receiptType, paymentType, vat, reason, comment, docTime, userName, taxSystem);

        if (!skipDevice) {
            // kktId is set by now, either from the current register or by connect's lookup.
            KkmInfo kkmInfo = new KkmInfoTable().findById(kktId);
            ReceiptDao receiptDao = new ReceiptDao();

            Receipt receipt = receiptDao.createNewReceipt(receiptType);
            receipt.setTaxSystemCode(taxSystem);
            // The whole amount is booked both as cash and as the total.
            receipt.setCashAmount(amount);
            receipt.setTotalAmount(amount);
            receipt.setStatus(ReceiptStatus.CLOSED);
            // The stored register id is the model and the register number joined by a space.
            receipt.setKkmId(kkmInfo.getModel() + " " + kkmInfo.getKkmNumber());
            // A missing document number is stored as "-".
            receipt.setReceiptNumber(kktInfo.getDocNumber() != null ? kktInfo.getDocNumber().toString() : "-");
            receipt.setShiftNumber(kktInfo.getShiftNumber());

            receiptDao.updateReceipt(receipt);

            // Runs synchronously on this thread once the receipt has been saved.
            new MarkReceiptReadyTask(String.valueOf(receipt.getId())).doInBackground();
        }

        return null;
    }
}
