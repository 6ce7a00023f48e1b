package app.task;

import android.database.Cursor;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;

import app.database2.NomenclatureTable;
import app.database2.ReceiptDao;
import app.database2.ReceiptItemTable;
import app.util.Logger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers a sale: stores a new receipt with its items (or takes a stored one by id, e.g. a
 * recreated receipt) and fiscalizes it on the KKT through ReceiptPaymentTask, which saves the
 * fiscal data and marks the receipt ready for sync. The outcome is posted as a sticky
 * RegisterReceiptResult.
 * <p>
 * A ticket sale passes the selected quantities as {nomenclature id: quantity}; each item is
 * described as "name №ticket number" (the number the printed ticket shows as its series) and, on a
 * second line, its route, which the cash receipt prints left of the price. A sale without items
 * (the free-amount screen) gets one item of the amount for the root nomenclature without a price,
 * with the trade object on its second line.
 */
public class RegisterReceiptTask extends BaseAsyncTask<RegisterReceiptTask.RegisterReceiptResult> {

    /**
     * Payment names as the KKT drivers list them in getPaymentTypeNames, and as the receipt stores its
     * payment amounts.
     */
    private static final String CASH_PAYMENT = "Наличными";
    private static final String CARD_PAYMENT = "Безналичными";

    private String receiptId;
    private String phone;
    private String email;
    private BigDecimal cashAmount;
    private BigDecimal cardAmount;
    private Map items;
    private CardPaySystemType paySystemType;
    private String cardNumber;
    private String authCode;

    /**
     * A ticket sale: items maps nomenclature ids to quantities.
     */
    public RegisterReceiptTask(String phone, String email, BigDecimal cashAmount, BigDecimal cardAmount, Map items) {
        this.phone = phone;
        this.email = email;
        this.cashAmount = cashAmount;
        this.cardAmount = cardAmount;
        this.items = items;
    }

    /**
     * A free-amount sale of one item.
     */
    public RegisterReceiptTask(String contact, String email, BigDecimal cashAmount, BigDecimal cardAmount) {
        this(contact, email, cashAmount, cardAmount, null);
    }

    /**
     * A receipt already stored, e.g. the copy made by RecreateReceiptTask, with its own items and
     * payments.
     */
    public RegisterReceiptTask(String receiptId) {
        this.receiptId = receiptId;
    }

    public void setPaySystemType(CardPaySystemType paySystemType) {
        this.paySystemType = paySystemType;
    }

    /**
     * The card terminal's slip text; it is stored on the receipt and printed before it.
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * The card terminal's transaction id.
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    @Override
    public RegisterReceiptResult doInBackground() {
        Receipt receipt;
        try {
            receipt = receiptId != null ? new ReceiptDao().findById(receiptId) : createReceipt();
        } catch (Exception e) {
            Logger.logThrowable(e);
            return new RegisterReceiptResult(receiptId, e.getMessage(), false);
        }
        if (receipt == null) {
            return new RegisterReceiptResult(null, null, false);
        }

        String id = String.valueOf(receipt.getId());
        try {
            String currentKkmId = App.getCurrentKkm() != null ? App.getCurrentKkm().getId() : null;
            KktTask.TaskResult taskResult = new ReceiptPaymentTask(id, receipt.getTotalAmount(), payments(receipt), currentKkmId).doInBackground();
            ReceiptPaymentTask.PaymentResult paymentResult = (ReceiptPaymentTask.PaymentResult) taskResult.getValue();
            return new RegisterReceiptResult(id, null, Boolean.TRUE.equals(paymentResult.getValue()));
        } catch (Exception e) {
            // The KKT refused or could not be reached: the receipt is kept as rejected with the
            // reason, so the history shows it and offers to recreate it.
            Logger.logThrowable(e);
            reject(id, e.getMessage());
            return new RegisterReceiptResult(id, e.getMessage(), false);
        }
    }

    /**
     * Stores the sale receipt and its items. The nomenclature of a free-amount sale is looked up
     * first, so nothing is stored when there is none.
     */
    private Receipt createReceipt() throws Exception {
        NomenclatureTable nomenclatureTable = new NomenclatureTable();
        Nomenclature freeAmountNomenclature = null;
        if (items == null) {
            freeAmountNomenclature = nomenclatureTable.findFirstGrouped();
            if (freeAmountNomenclature == null) {
                throw new Exception("Не найдена номенклатура для чека");
            }
        }

        ReceiptDao receiptDao = new ReceiptDao();
        Receipt receipt = receiptDao.createSaleReceipt(phone, email, cashAmount, cardAmount,
                taxSystem(), cardNumber, paySystemType, authCode);
        String id = String.valueOf(receipt.getId());
        receiptId = id;

        ReceiptItemTable itemTable = new ReceiptItemTable();
        try {
            if (items != null) {
                for (Object entry : items.entrySet()) {
                    Map.Entry<String, BigDecimal> selection = (Map.Entry<String, BigDecimal>) entry;
                    Nomenclature nomenclature = findPriced(nomenclatureTable, selection.getKey());
                    Nomenclature route = nomenclature.getParentId() != null ? nomenclatureTable.findById(nomenclature.getParentId()) : null;
                    String description = nomenclature.getName() + " №" + App.nextTicketNumber()
                            + "\n" + (route != null ? route.getName() : nomenclature.getName());
                    itemTable.createItem(id, nomenclature, selection.getValue(), null, description);
                }
            } else {
                ReceiptItem item = itemTable.buildItem(freeAmountNomenclature, receipt.getTotalAmount(),
                        freeAmountNomenclature.getName() + "\n" + App.getInstance().getCurrentTradeObject().getName());
                item.setReceiptId(id);
                itemTable.insert(item);
            }
        } catch (Exception e) {
            reject(id, e.getMessage());
            throw e;
        }
        return receipt;
    }

    /**
     * The nomenclature with its price for the current trade object, as the ticket screen lists it.
     */
    private static Nomenclature findPriced(NomenclatureTable nomenclatureTable, String id) {
        Cursor cursor = nomenclatureTable.queryNomenclatures("nomenclature._id = ?", new String[]{id});
        try {
            return cursor.moveToNext() ? nomenclatureTable.readEntity(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The first tax system of the current organization, or none when it has none.
     */
    private TaxSystemCode taxSystem() {
        List taxSystems = App.getInstance().getTaxSystems();
        return taxSystems != null && taxSystems.size() > 0 ? (TaxSystemCode) taxSystems.get(0) : null;
    }

    /**
     * The receipt's non-empty payment amounts by payment name, as ReceiptPaymentTask expects them.
     */
    private Map payments(Receipt receipt) {
        Map<String, BigDecimal> payments = new LinkedHashMap<>();
        if (receipt.getPaymentAmountsInfo() != null) {
            for (Map.Entry<String, BigDecimal> payment : receipt.getPaymentAmountsInfo().entrySet()) {
                if (payment.getValue() != null) {
                    payments.put(payment.getKey(), payment.getValue());
                }
            }
        } else {
            if (receipt.getCashAmount() != null) payments.put(CASH_PAYMENT, receipt.getCashAmount());
            if (receipt.getCardAmount() != null) payments.put(CARD_PAYMENT, receipt.getCardAmount());
        }
        return payments;
    }

    private void reject(String id, String error) {
        try {
            ReceiptDao receiptDao = new ReceiptDao();
            Receipt receipt = receiptDao.findById(id);
            // A receipt that the KKT already closed or queued keeps its status.
            if (receipt != null && receipt.getStatus() == ReceiptStatus.OPEN) {
                receipt.setStatus(ReceiptStatus.REJECTED);
                receipt.setStatusTime(Calendar.getInstance().getTimeInMillis());
                receipt.setError(error);
                receiptDao.updateReceipt(receipt);
            }
        } catch (Exception e) {
            Logger.logThrowable(e);
        }
    }

    /**
     * Outcome of a registration. A null id means no receipt was stored; success means the KKT
     * fiscalized it; the error is the reason it did not.
     */
    public static class RegisterReceiptResult {
        private final String id;
        private final String error;
        private final boolean success;

        public RegisterReceiptResult(String id, String error, boolean success) {
            this.id = id;
            this.error = error;
            this.success = success;
        }

        public String getId() {
            return id;
        }

        public String getError() {
            return error;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
