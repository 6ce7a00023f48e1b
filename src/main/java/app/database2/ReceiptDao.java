/*
 * Stores Receipt objects in the SQLite table receipt_table and keeps the receipt history table in
 * step with each change. The creation paths (createNewReceipt, createSaleReceipt, saveBundle and
 * copyAsError) fill in defaults, insert through the base class and log a CREATED history entry;
 * all but saveBundle then read the row back by id. Updates go through updateReceipt or
 * updateReceiptLogged, which read the stored row first so a status change can be recorded before
 * the new values are written; saveReceipt writes with no history. receiptToValues and readEntity
 * map Receipt fields to columns and back. The range queries return null instead of a list when the
 * database helper, or for two of them the device token, is missing.
 */
package app.database2;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrinia.cashdesk.client.bean.CardPayAction;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.LocationType;
import com.melrinia.cashdesk.mobile.models.ActionType;
import com.melrinia.cashdesk.mobile.models.AddReceiptRequest;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptBundle;
import com.melrinia.cashdesk.mobile.models.ReceiptHistory;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptStatus;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.SyncStatus;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;
import com.melrinia.cashdesk.mobile.models.TradeObject;

import json.JsonUtils;
import app.resources.ResourceIds;
import app.util.AmountPair;
import app.util.CommonUtils;
import app.util.LocationUtils;
import app.util.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import static java.lang.String.format;

public class ReceiptDao extends AppTable<Receipt> {
    /**
     * Создание объекта таблицы с db helper по-умолчанию.
     */
    public ReceiptDao() {
        // Uses the application-wide database helper, so instances made this way share one database
        // with the rest of the app.
        this(App.getInstance().getDatabase());
    }


    /**
     * Lets a caller pass its own helper; the history and item tables built in logCardAction,
     * buildAddReceiptRequest, updateReceipt and saveBundle reuse it through getDbHelper().
     */
    public ReceiptDao(SQLiteOpenHelper databaseAccess) {
        super(databaseAccess);
    }


    @Override
    protected Map<String, String> getColumns() {
        // Maps each column name to its SQL type. A HashMap keeps no order, so nothing here may
        // depend on column order. Money amounts are TEXT columns written through putDecimal and
        // read back with getDecimal, so values like 150.00 keep their scale.
        Map<String, String> result = new HashMap<String, String>();

        // AUTOINCREMENT makes SQLite assign the id on insert; receiptToValues leaves _id out when
        // the receipt has no id, so a new row gets one.
        result.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");

        // 1 Чек
        result.put("receipt_number", "INTEGER");
        result.put("receipt_type", "INTEGER");
        result.put("total_amount", "TEXT");
        result.put("cash_amount", "TEXT");
        result.put("card_amount", "TEXT");

        result.put("status", "INTEGER");
        result.put("status_time", "INTEGER");
        result.put("trade_object_id", "TEXT");
        result.put("kkm_id", "TEXT");
        result.put("sync_status", "INTEGER");
        result.put("email_notification_address", "TEXT");
        result.put("phone_notification_address", "TEXT");
        result.put("shift_number", "INTEGER");
        // Holds the payment breakdown as JSON text of a sorted map, written in receiptToValues and
        // parsed in readEntity.
        result.put("payment_amounts_info", "TEXT");
        result.put("external_id", "TEXT");
        result.put("fiscal_document_number", "INTEGER");
        result.put("fiscal_drive_number", "INTEGER");
        result.put("fiscal_receipt_time", "INTEGER");
        result.put("fiscal_sign", "INTEGER");
        result.put("tax_system_code", "INTEGER");
        result.put("server_id", "INTEGER");
        result.put("location", "TEXT");

        // 2 Платежные данные
        result.put("slip", "TEXT");
        result.put("card_reader_provider", "INTEGER");
        result.put("card_transaction_id", "TEXT");

        // 3 Состояние
        result.put("error", "TEXT");

        // 4 Спецификация
        result.put("receipt_content", "TEXT");

        // 5 ФП
        result.put("fp_id", "INTEGER");
        result.put("local_receipt_number", "INTEGER");
        result.put("receipt_code", "TEXT");
        result.put("cashier_name", "TEXT");
        result.put("cashier_inn", "TEXT");
        // main_receipt_id and recreated_receipt_id link receipts to each other by id;
        // updateReceipt, removeReceipt and clearRecreatedLink keep these links in step.
        result.put("main_receipt_id", "TEXT");

        result.put("recreated_receipt_id", "TEXT");

        return result;
    }


    /**
     * This and the following column methods only return the statement text from buildAddColumnSql
     * for adding one column with no default; running it is up to the caller. Each name and type
     * must match the entry in getColumns.
     */
    public String slipColumn() {
        return buildAddColumnSql("slip", "TEXT", null);
    }


    public String errorColumn() {
        return buildAddColumnSql("error", "TEXT", null);
    }


    public String cardReaderProviderColumn() {
        return buildAddColumnSql("card_reader_provider", "INTEGER", null);
    }


    public String cardTransactionIdColumn() {
        return buildAddColumnSql("card_transaction_id", "TEXT", null);
    }


    public String receiptContentColumn() {
        return buildAddColumnSql("receipt_content", "TEXT", null);
    }


    public String fpIdColumn() {
        return buildAddColumnSql("fp_id", "INTEGER", null);
    }


    public String localReceiptNumberColumn() {
        return buildAddColumnSql("local_receipt_number", "INTEGER", null);
    }


    public String receiptCodeColumn() {
        return buildAddColumnSql("receipt_code", "TEXT", null);
    }


    public String cashierNameColumn() {
        return buildAddColumnSql("cashier_name", "TEXT", null);
    }


    public String cashierInnColumn() {
        return buildAddColumnSql("cashier_inn", "TEXT", null);
    }


    public String mainReceiptIdColumn() {
        return buildAddColumnSql("main_receipt_id", "TEXT", null);
    }


    public String recreatedReceiptIdColumn() {
        return buildAddColumnSql("recreated_receipt_id", "TEXT", null);
    }


    public String locationColumn() {
        return buildAddColumnSql("location", "TEXT", null);
    }


    @Override
    protected String getTableName() {
        // The single table name used by every query here and in the join clauses of
        // findForDeviceBetween and sumBetween.
        return "receipt_table";
    }


    /**
     * Builds an unsaved OPEN receipt with a random UUID external id, the next local number from
     * App and a new four-digit code. Status time, trade object and amounts stay unset, unlike in
     * createSaleReceipt.
     */
    private Receipt createReceipt(ReceiptType receiptType) {
        Receipt receipt = new Receipt();
        receipt.setExternalId(UUID.randomUUID().toString());
        receipt.setStatus(ReceiptStatus.OPEN);
        receipt.setSyncStatus(SyncStatus.NOT_READY.code);
        receipt.setReceiptType(receiptType);
        receipt.setLocalReceiptNumber(App.nextReceiptNumber());
        receipt.setReceiptCode(generateReceiptCode());

        return receipt;
    }


    /**
     * Returns receipts whose fiscal_receipt_time lies strictly between from and to and whose
     * joined history row carries the current user's device token. Returns null, not an empty list,
     * when there is no helper or no device token, so callers must check for null.
     */
    public List<Receipt> findForDeviceBetween(Long from, Long to) {
        final String deviceToken = App.getInstance().getCurrentUser().getDeviceToken();

        if (this.getDbHelper() == null || deviceToken == null || deviceToken.isEmpty()) {
            return null;
        }

        // Имена таблиц и формирование полных имен полей
        final String receiptHistoryTableName = new ReceiptHistoryTable().getTableName();
        // Columns are qualified with the history table name because the query joins two tables.
        final String receiptHistoryDeviceToken = receiptHistoryTableName + ".device_token";
        final String receiptHistoryReceiptId = receiptHistoryTableName + ".receipt_id";
        final String receiptHistoryActionType = receiptHistoryTableName + ".action_type";

        // Чеки (статус не Новый, не Удален и не ОТКАЗ)
        String[] columns = new String[]{
                this.getTableName() + "._id",
                this.getTableName() + ".receipt_number",
                this.getTableName() + ".receipt_type",
                this.getTableName() + ".total_amount",
                this.getTableName() + ".trade_object_id",
                this.getTableName() + ".cash_amount",
                this.getTableName() + ".card_amount",
                this.getTableName() + ".status",
                this.getTableName() + ".status_time",
                this.getTableName() + ".kkm_id",
                this.getTableName() + ".sync_status",
                this.getTableName() + ".email_notification_address",
                this.getTableName() + ".phone_notification_address",
                this.getTableName() + ".shift_number",
                this.getTableName() + ".external_id",
                this.getTableName() + ".payment_amounts_info",
                this.getTableName() + ".fiscal_drive_number",
                this.getTableName() + ".fiscal_document_number",
                this.getTableName() + ".fiscal_sign",
                this.getTableName() + ".fiscal_receipt_time",
                this.getTableName() + ".tax_system_code",
                this.getTableName() + ".server_id",
                this.getTableName() + ".location",
                this.getTableName() + ".card_transaction_id",
                this.getTableName() + ".slip",
                this.getTableName() + ".card_reader_provider",
                this.getTableName() + ".error",
                this.getTableName() + ".receipt_content",
                this.getTableName() + ".fp_id",
                this.getTableName() + ".local_receipt_number",
                this.getTableName() + ".receipt_code",
                this.getTableName() + ".cashier_name",
                this.getTableName() + ".cashier_inn",
                this.getTableName() + ".main_receipt_id",
                this.getTableName() + ".recreated_receipt_id"
        };
        final String orderBy = null;
        final String groupBy = null;
        final String having = null;

        // Both bounds are strict: with from 1000 and to 2000, a receipt at exactly 1000 or 2000 is
        // left out. from and to go in as text through String.valueOf.
        String selection = format(
                "%s NOT IN (?, ?, ?) AND %s > ? AND %s < ? AND %s = ?",
                "status", "fiscal_receipt_time", "fiscal_receipt_time", receiptHistoryDeviceToken
        );
        // The argument order must match the placeholders: the three excluded status codes, then
        // the two bounds, then the device token.
        String[] selArgs = {
                Integer.toString(ReceiptStatus.REJECTED.code),
                Integer.toString(ReceiptStatus.DELETED.code),
                Integer.toString(ReceiptStatus.OPEN.code),
                String.valueOf(from),
                String.valueOf(to),
                deviceToken
        };

        // Each receipt is joined only to its history rows whose action_type is 0, so a receipt
        // with no such row is not returned.
        final String tableMerge = this.getTableName() + " JOIN " +
                receiptHistoryTableName + " ON " +
                this.getTableName() + "._id = " + receiptHistoryReceiptId + " AND " +
                receiptHistoryActionType + " = 0";

        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(tableMerge, columns, selection, selArgs, groupBy, having, orderBy);

        try {
            // The cursor is closed in finally even if reading a row throws.
            List<Receipt> receipts = readList(cursor);

            return receipts;
        } finally {
            cursor.close();
        }
    }


    /**
     * Returns all receipts, on any device, whose effective time lies strictly between from and to,
     * sorted by that time in ascending order. The effective time is fiscal_receipt_time, or
     * status_time when the fiscal time is 0 or NULL. For example, fiscal 0 and status 1500 with
     * the range 1000 to 2000 gives 1500, so the receipt is included.
     */
    public List<Receipt> findFiscalBetween(Long from, Long to) {
        if (this.getDbHelper() == null) {
            return null;
        }

        // Чеки, у которых фискальное время (а если его нет - время статуса) попадает в интервал
        String[] columns = null;
        // NULLIF turns a fiscal time of 0 into NULL so COALESCE falls back to status_time. The
        // CAST makes the bound arguments, which arrive as text, compare as numbers.
        String selection = format(
                "COALESCE(NULLIF(%s, 0), %s) > CAST(? as LONG) AND COALESCE(NULLIF(%s, 0), %s) < CAST(? as LONG)",
                "fiscal_receipt_time", "status_time",
                "fiscal_receipt_time", "status_time"
        );
        String[] selArgs = {String.valueOf(from), String.valueOf(to)};
        String groupBy = null;
        String having = null;
        // Ordering uses the same expression as the filter, so the list runs in the order in which
        // receipts fell into the range.
        String orderBy = format("COALESCE(NULLIF(%s, 0), %s)", "fiscal_receipt_time", "status_time");

        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(getTableName(), columns, selection, selArgs, groupBy, having, orderBy);

        try {
            List<Receipt> list = readList(cursor);

            return list;
        } finally {
            cursor.close();
        }
    }


    /**
     * Sums total_amount and counts receipts for the current device with status_time strictly
     * between from and to, with the same status exclusions and history join as
     * findForDeviceBetween. This method filters on status_time, not fiscal time. It returns null
     * when the helper or the device token is missing.
     */
    public AmountPair sumBetween(Long from, Long to) {
        final String deviceToken = App.getInstance().getCurrentUser().getDeviceToken();

        if (getDbHelper() == null || deviceToken == null || deviceToken.isEmpty()) {
            return null;
        }

        // Имена таблиц и формирование полных имен полей
        final String receiptHistoryTableName = new ReceiptHistoryTable().getTableName();
        final String receiptHistoryDeviceToken = receiptHistoryTableName + ".device_token";
        final String receiptHistoryReceiptId = receiptHistoryTableName + ".receipt_id";
        final String receiptHistoryActionType = receiptHistoryTableName + ".action_type";

        // Чеки (статус не Новый, не Удален и не ОТКАЗ)
        String[] columns = new String[]{
                "SUM(total_amount) AS total_amount",
                "COUNT(*) AS total_count"
        };
        final String orderBy = null;
        final String groupBy = null;
        final String having = null;
        String selection = format(
                "%s NOT IN (?, ?, ?) AND %s > ? AND %s < ? AND %s = ?",
                "status", "status_time", "status_time", receiptHistoryDeviceToken
        );
        String[] selArgs = {
                Integer.toString(ReceiptStatus.REJECTED.code),
                Integer.toString(ReceiptStatus.DELETED.code),
                Integer.toString(ReceiptStatus.OPEN.code),
                String.valueOf(from),
                String.valueOf(to),
                deviceToken
        };

        final String tableMerge = this.getTableName() + " JOIN " +
                receiptHistoryTableName + " ON " +
                this.getTableName() + "._id = " + receiptHistoryReceiptId + " AND " +
                receiptHistoryActionType + " = 0";

        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(tableMerge, columns, selection, selArgs, groupBy, having, orderBy);

        try {
            // An aggregate query without GROUP BY yields one row, so moveToFirst normally
            // succeeds; the null branch covers a cursor with no rows.
            return cursor.moveToFirst() ? new AmountPair(
                    BaseTable.getDecimal(cursor, "total_amount"),
                    BaseTable.getInteger(cursor, "total_count")
            ) : null;
        } finally {
            cursor.close();
        }
    }


    /**
     * Returns the new status description when the two statuses differ, and an empty string
     * otherwise. Each part is prefixed with the delimiter, and replaceFirst strips the first one,
     * so one change gives just the description. Both receipts and the old receipt's status must be
     * non-null, because getStatus().equals is called on the old one.
     */
    private static String describeStatusChange(Receipt oldReceipt, Receipt newReceipt) {
        String DIFF_DELIMITER = ", ";
        String diff = "";

        if (!oldReceipt.getStatus().equals(newReceipt.getStatus())) {
            diff += format("%s%s", DIFF_DELIMITER, newReceipt.getStatus().description);
        }

        return diff.replaceFirst(DIFF_DELIMITER, "");
    }


    /**
     * Loads every receipt with the given sync status and closes the cursor even on failure.
     */
    public List<Receipt> findBySyncStatus(SyncStatus syncStatus) {
        Cursor cursor = getSyncStatusCursor(syncStatus);

        try {
            return readList(cursor);
        } finally {
            cursor.close();
        }
    }


    /**
     * Returns an open cursor that the caller must close. The status is compared as its integer
     * code in text form.
     */
    public Cursor getSyncStatusCursor(SyncStatus syncStatus) {
        return queryByColumn("sync_status", Integer.toString(syncStatus.code));
    }


    /**
     * Inserts a receipt from createReceipt, logs a CREATED entry with the localized description,
     * then re-reads the row so the caller gets the stored values with the assigned id.
     */
    public Receipt createNewReceipt(ReceiptType type) {
        Receipt receipt = createReceipt(type);
        long addedReceiptId = super.insert(receipt);
        ReceiptHistoryTable recHistTable = new ReceiptHistoryTable();
        recHistTable.addNow(Long.toString(addedReceiptId), ActionType.CREATED, actionDescription(ActionType.CREATED.getCode()));

        // Но мы залогировали создание, поэтому стоит вернуть канон из таблицы
        return (Receipt) findById(Long.toString(addedReceiptId));
    }


    /**
     * Builds, saves and logs a sale receipt. The total is taken from the two amounts, location
     * from the trade object's address setting, and the cashier and INN from App. The current trade
     * object must exist, because getId is called on it outside the try block.
     */
    public Receipt createSaleReceipt(String phone,
                                     String email,
                                     BigDecimal cashTotal,
                                     BigDecimal cardTotal,
                                     TaxSystemCode taxSystemCode,
                                     String trackData,
                                     CardPaySystemType cardPaySystemType,
                                     String tranId) {
        Receipt receipt = new Receipt();
        TradeObject tradeObject = App.getInstance().getCurrentTradeObject();

        receipt.setExternalId(UUID.randomUUID().toString());
        receipt.setStatus(ReceiptStatus.OPEN);
        receipt.setStatusTime(Calendar.getInstance().getTimeInMillis());
        receipt.setTradeObjectId(tradeObject.getId());
        receipt.setSlip(trackData);
        receipt.setCardReaderProvider(cardPaySystemType);
        receipt.setCardTransactionId(tranId);
        try {
            // The trade object's address text, upper-cased, must name a LocationType constant. Any
            // failure here, such as an unknown name or a null address, is caught and printed, and
            // the receipt is still saved without a location.
            LocationType type = LocationType.valueOf(tradeObject.getAddress().toUpperCase(Locale.ROOT));
            switch (type) {
                case GEOPOSITION: {
                    // The location is formatted from App's current location for GEOPOSITION;
                    // CAR_NUMBER stores the trade object's name. Any other constant leaves
                    // location null.
                    receipt.setLocation(LocationUtils.formatLocation(App.getInstance().getCurrentLocation()));
                    break;
                }
                case CAR_NUMBER: {
                    receipt.setLocation(tradeObject.getName());
                    break;
                }
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        receipt.setSyncStatus(SyncStatus.NOT_READY.code);
        receipt.setReceiptType(ReceiptType.SALE);

        receipt.setPhoneNotificationAddress(phone);
        receipt.setEmailNotificationAddress(email);

        receipt.setCashAmount(cashTotal);
        receipt.setCardAmount(cardTotal);
        // The total is the sum of the cash and card amounts; a null amount is left out of the sum.
        receipt.setTotalAmount(cashTotal == null ? cardTotal : cardTotal == null ? cashTotal : cashTotal.add(cardTotal));

        receipt.setTaxSystemCode(taxSystemCode);
        // The cash and card amounts go under two fixed keys, including null values.
        // receiptToValues later turns this HashMap into a sorted TreeMap.
        Map<String, BigDecimal> paymentAmountsInfo = new HashMap<String, BigDecimal>();
        paymentAmountsInfo.put("Наличными", cashTotal);
        paymentAmountsInfo.put("Безналичными", cardTotal);
        receipt.setPaymentAmountsInfo(paymentAmountsInfo);

        receipt.setReceiptCode(generateReceiptCode());
        receipt.setCashierName(App.getInstance().getCashierName());
        receipt.setCashierInn(App.getInstance().getOrganizationInn());
        receipt.setLocalReceiptNumber(App.nextReceiptNumber());
        // Inserts the receipt and logs its creation in one call, then reads the stored row back.
        long addedReceiptId = saveAndLogCreation(receipt);

        // Но мы залогировали создание, поэтому стоит вернуть канон из таблицы
        return (Receipt) findById(Long.toString(addedReceiptId));
    }


    /**
     * Builds four independent random digits, 0 to 9 each, as text, so leading zeros stay: for
     * example 0, 4, 0, 7 give "0407". Only 10000 codes exist, and nothing here compares a new code
     * with those already stored.
     */
    private String generateReceiptCode() {
        Random rand = new Random();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(rand.nextInt(10));
        }

        return code.toString();
    }


    /**
     * Maps an action number to a localized history text by comparing it with the type of CREATED,
     * UPDATED and DELETED; any other number gets the generic text.
     */
    private String actionDescription(int action) {
        Resources resources = App.getInstance().getApplicationContext().getResources();

        if (action == ActionType.CREATED.type) {
            return resources.getString(ResourceIds.ACTION_CREATED);
        } else if (action == ActionType.UPDATED.type) {
            return resources.getString(ResourceIds.ACTION_UPDATED);
        } else if (action == ActionType.DELETED.type) {
            return resources.getString(ResourceIds.ACTION_DELETED);
        } else {
            return resources.getString(ResourceIds.ACTION_OTHER);
        }
    }


    /**
     * Shared by createSaleReceipt and saveBundle. It inserts first because the history entry needs
     * the new row id, then logs CREATED with the current time and returns that id.
     */
    public long saveAndLogCreation(Receipt receipt) {
        long addedReceiptId = super.insert(receipt);
        ReceiptHistoryTable recHistTable = new ReceiptHistoryTable();
        recHistTable.addNow(Long.toString(addedReceiptId), ActionType.CREATED, actionDescription(ActionType.CREATED.type));

        return addedReceiptId;
    }


    /**
     * Records the card action as JSON in the history with the current time, then writes the
     * receipt with no status-change entry. The receipt must already have an id, because its id
     * keys the history entry.
     */
    public void logCardAction(Receipt receipt, CardPayAction data) {
        new ReceiptHistoryTable(getDbHelper()).addNow(
                String.valueOf(receipt.getId()), ActionType.CARD_ACTION, JsonUtils.toJson(data)
        );

        super.update(receipt);
    }


    /**
     * Collects the receipt with its history entries and items, both looked up by the receipt id
     * through the same helper, into one request object.
     */
    public AddReceiptRequest buildAddReceiptRequest(Receipt receipt) {
        ReceiptItemTable receiptItemTable = new ReceiptItemTable(getDbHelper());
        List history = new ReceiptHistoryTable(getDbHelper()).listByReceipt(receipt.getId());
        List items = receiptItemTable.listByReceipt(receipt.getId());
        return new AddReceiptRequest(receipt, history, items);
    }


    /**
     * A receipt moving to QUEUE, ON_REGISTRATION or CLOSED that has mainReceiptId set first
     * deletes the receipt with that id, together with its items and history.
     */
    public void updateReceipt(Receipt receipt) {
        if ((receipt.getStatus() == ReceiptStatus.QUEUE
                || receipt.getStatus() == ReceiptStatus.ON_REGISTRATION
                || receipt.getStatus() == ReceiptStatus.CLOSED)
                && receipt.getMainReceiptId() != null) {
            // Удаляем связанный чек ошибки
            removeReceipt(receipt.getMainReceiptId());
        }
        // The stored row must be read before super.update overwrites it; otherwise the history
        // entry would compare the receipt with itself and always record an empty change.
        Receipt oldReceipt = findById(String.valueOf(receipt.getId()));
        new ReceiptHistoryTable(getDbHelper())
                .addNow(String.valueOf(receipt.getId()), ActionType.UPDATED, describeStatusChange(oldReceipt, receipt));

        super.update(receipt);
    }


    /**
     * Writes the receipt without any history entry or linked-receipt cleanup, unlike
     * updateReceipt.
     */
    public void saveReceipt(Receipt receipt) {
        super.update(receipt);
    }


    /**
     * Same as updateReceipt, except that the history entry gets the given time instead of now and
     * the change text is also written to the debug log.
     */
    public void updateReceiptLogged(Receipt receipt, long logEntryTime) {
        if ((receipt.getStatus() == ReceiptStatus.QUEUE
                || receipt.getStatus() == ReceiptStatus.ON_REGISTRATION
                || receipt.getStatus() == ReceiptStatus.CLOSED)
                && receipt.getMainReceiptId() != null) {
            // Удаляем связанный чек ошибки
            removeReceipt(receipt.getMainReceiptId());
        }
        Receipt oldReceipt = findById(String.valueOf(receipt.getId()));
        Logger.logDebug("DIFF " + describeStatusChange(oldReceipt, receipt));
        new ReceiptHistoryTable(getDbHelper())
                .addAtTime(String.valueOf(receipt.getId()),
                        ActionType.UPDATED,
                        describeStatusChange(oldReceipt, receipt),
                        logEntryTime);
        super.update(receipt);
    }


    /**
     * Does nothing when no row has this id. The items and history rows go first, then any receipt
     * whose recreated_receipt_id points here is unlinked, and only then is the receipt row itself
     * deleted.
     */
    public void removeReceipt(String receiptId) {
        Receipt receipt = findById(receiptId);
        if (receipt == null) {
            return;
        }
        // Удаляем позиции
        new ReceiptItemTable().deleteByReceipt(receiptId);
        // Удаляем историю
        new ReceiptHistoryTable().deleteByReceipt(receiptId);
        // Удаляем ссылку с основного
        clearRecreatedLink(receiptId);

        // Удаляем чек
        super.deleteById(receiptId);
    }


    /**
     * Clears the back-link on the receipt that names this one as recreated. It saves through
     * updateReceipt, so that save also logs an UPDATED entry and may in turn remove that receipt's
     * own main receipt.
     */
    private void clearRecreatedLink(String receiptId) {
        Receipt mainReceipt = findByRecreatedId(receiptId);
        if (mainReceipt != null) {
            mainReceipt.setRecreatedReceiptId(null);
            updateReceipt(mainReceipt);
        }
    }


    /**
     * Returns the first receipt whose recreated_receipt_id equals the id, or null when none
     * matches.
     */
    private Receipt findByRecreatedId(String receiptId) {
        Cursor cursor = queryWhere(
                String.format("%s = ?", "recreated_receipt_id"), receiptId
        );

        try {
            return cursor.moveToNext() ? readEntity(cursor) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Builds an AND of four groups: receipt types, an optional text match on number or amount,
     * statuses and sync statuses. Each group is an OR over its list. A null or empty list does not
     * drop its filter; it becomes a comparison with -1. The caller owns the returned cursor and
     * must close it.
     */
    public Cursor queryFiltered(List<ReceiptType> types,
                                String receiptNumber,
                                List<ReceiptStatus> statuses,
                                List<SyncStatus> syncStatuses) {

        // Arguments are added in the same order as the placeholders they fill, which the query
        // relies on.
        List<String> selectionArgs = new ArrayList<String>();
        String selection = "";

        if (types == null || types.isEmpty()) {
            selection = String.format("%s = ?", "receipt_type");
            selectionArgs.add("-1");
        } else {
            // For example, two types give "(receipt_type = ? OR receipt_type = ?)" with their two
            // codes added as arguments.
            for (int i = 0; i < types.size(); i++) {
                selectionArgs.add(Integer.toString(types.get(i).code));
                if (i == 0) {
                    selection = String.format("%s = ?", "receipt_type");
                } else {
                    selection = String.format("%s OR %s = ?", selection, "receipt_type");
                }
            }
            // The parentheses keep the OR group from mixing with the ANDs added below.
            selection = String.format("(%s)", selection);
        }

        // The search text is wrapped in % so it matches anywhere in receipt_number or
        // total_amount. For example, "12" matches number 5120 and amount 112.50.
        if (CommonUtils.isNotEmpty(receiptNumber)) {
            selection = String.format("%s AND (%s LIKE ? OR %s LIKE ?)",
                    selection, "receipt_number", "total_amount");
            selectionArgs.add("%" + receiptNumber + "%");
            selectionArgs.add("%" + receiptNumber + "%");
        }

        if (statuses == null || statuses.isEmpty()) {
            selection = String.format("%s AND %s = ?", selection, "status");
            selectionArgs.add("-1");
        } else {
            String statusSelection = "";
            for (int i = 0; i < statuses.size(); i++) {
                selectionArgs.add(Integer.toString(statuses.get(i).code));
                if (i == 0) {
                    statusSelection = String.format("%s = ?", "status");
                } else {
                    statusSelection = String.format("%s OR %s = ?", statusSelection, "status");
                }
            }
            // For example, types [A], no search text, statuses [S1, S2] and empty sync statuses
            // give "(receipt_type = ?) AND (status = ? OR status = ?) AND sync_status = ?" with
            // arguments A, S1, S2, -1.
            selection = String.format("%s AND (%s)", selection, statusSelection);
        }

        if (syncStatuses == null || syncStatuses.isEmpty()) {
            selection = String.format("%s AND %s = ?", selection, "sync_status");
            selectionArgs.add("-1");
        } else {
            String syncSelection = "";
            for (int i = 0; i < syncStatuses.size(); i++) {
                selectionArgs.add(Integer.toString(syncStatuses.get(i).code));
                if (i == 0) {
                    syncSelection = String.format("%s = ?", "sync_status");
                } else {
                    syncSelection = String.format("%s OR %s = ?", syncSelection, "sync_status");
                }
            }
            selection = String.format("%s AND (%s)", selection, syncSelection);
        }

        String[] selArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
        // The newest status change comes first.
        String orderBy = "status_time DESC";

        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        return db.query(getTableName(), null, selection, selArgs, null, null, orderBy);
    }


    /**
     * Inserts a copy of the source receipt as a new OPEN row with the current status time and no
     * error. The copy's history is rebuilt from the source's ERROR entries at their original
     * times, then gets one new ERROR entry with the reason and a CREATED entry. The source row
     * must exist, because its fields are read without a null check.
     */
    public Receipt copyAsError(String sourseReceiptId, String errorReason) {
        // Получаем Копию исходного чека
        Receipt addedReceipt = new ReceiptDao().findById(String.valueOf(sourseReceiptId));
        // Отцепляем ее от БД
        addedReceipt.setId(null);
        // Убираем обнаруженную в базе ошибку
        addedReceipt.setError(null);
        addedReceipt.setStatus(ReceiptStatus.OPEN);
        addedReceipt.setStatusTime(Calendar.getInstance().getTimeInMillis());
        // Достаем историю по исходному чеку
        ReceiptHistoryTable receiptHistoryTable = new ReceiptHistoryTable();
        // Сохраняем чек со сброшенным ИД, возвращаем с корректным Ид
        long receiptId = super.insert(addedReceipt);

        // Повторно логируем возникновение ошибок
        for (ReceiptHistory receiptHistory : receiptHistoryTable.listErrors(String.valueOf(sourseReceiptId))) {
            receiptHistoryTable.addAtTime(
                    String.valueOf(receiptId),
                    ActionType.ERROR,
                    receiptHistory.getActionDescription(),
                    receiptHistory.getActionTime()
            );
        }
        // + логируем возникновение одной ошибки для этого чека
        receiptHistoryTable.addNow(String.valueOf(receiptId), ActionType.ERROR, "Ошибка (" + errorReason + ")");
        // + логируем создание
        receiptHistoryTable.addNow(
                String.valueOf(receiptId), ActionType.CREATED, actionDescription(ActionType.CREATED.getCode())
        );

        return (Receipt) findById(Long.toString(receiptId));
    }


    /**
     * Stores a receipt handed in by another app with its items, as copyAsError and copyItem store
     * a copy: a new OPEN row with its CREATED history entry. What the caller did not send is given
     * as to the app's own receipts: external id, local number, code, sync status, status time,
     * trade object, cashier name and INN. Returns the new id.
     */
    public String saveBundle(ReceiptBundle bundle) {
        // The bundle's own Receipt object is changed in place and gets the new id only through the
        // returned value. Each field that the caller left null gets the same default as in
        // createSaleReceipt.
        Receipt receipt = bundle.getReceipt();
        receipt.setId(null);
        receipt.setStatus(ReceiptStatus.OPEN);
        if (receipt.getExternalId() == null) receipt.setExternalId(UUID.randomUUID().toString());
        if (receipt.getLocalReceiptNumber() == null) receipt.setLocalReceiptNumber(App.nextReceiptNumber());
        if (receipt.getReceiptCode() == null) receipt.setReceiptCode(generateReceiptCode());
        if (receipt.getSyncStatus() == null) receipt.setSyncStatus(SyncStatus.NOT_READY.code);
        if (receipt.getStatusTime() == null) receipt.setStatusTime(Calendar.getInstance().getTimeInMillis());
        if (receipt.getTradeObjectId() == null) receipt.setTradeObjectId(App.getInstance().getCurrentTradeObject().getId());
        if (receipt.getCashierName() == null) receipt.setCashierName(App.getInstance().getCashierName());
        if (receipt.getCashierInn() == null) receipt.setCashierInn(App.getInstance().getOrganizationInn());
        // The receipt is inserted and logged first because copyItem needs the new receipt id for
        // each item.
        String receiptId = String.valueOf(saveAndLogCreation(receipt));
        ReceiptItemTable table = new ReceiptItemTable(getDbHelper());
        for (ReceiptItem item : bundle.getReceiptItems()) {
            table.copyItem(receiptId, item);
        }
        return receiptId;
    }


    /**
     * Returns all receipts in QUEUE status, on any trade object.
     */
    public List<Receipt> findInQueue() {
        Cursor cursor = queryWhere(
                format("%s = ?", "status"), String.valueOf(ReceiptStatus.QUEUE.code)
        );

        try {
            return readList(cursor);
        } finally {
            cursor.close();
        }
    }


    /**
     * Unlike findInQueue and findOnRegistration, this one limits the results to the current trade
     * object as well as OPEN status. The null check in finally covers a failure before the query
     * returns a cursor.
     */
    public List<Receipt> findOpen() {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getDbHelper().getReadableDatabase();

            cursor = db.query(
                    getTableName(),
                    null,
                    format("%s = ? AND %s = ?", "status", "trade_object_id"),
                    new String[]{
                            Integer.toString(ReceiptStatus.OPEN.code),
                            App.getInstance().getCurrentTradeObject().getId()
                    },
                    null,
                    null,
                    null
            );

            return readList(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns all receipts in ON_REGISTRATION status, on any trade object.
     */
    public List<Receipt> findOnRegistration() {
        Cursor cursor = queryWhere(
                format("%s = ?", "status"), String.valueOf(ReceiptStatus.ON_REGISTRATION.code)
        );

        try {
            return readList(cursor);
        } finally {
            cursor.close();
        }
    }


    @Override
    protected ContentValues toContentValues(Object entity) {
        // The base class hands in an untyped entity; a non-Receipt argument fails at this cast.
        return receiptToValues((Receipt) entity);
    }


    /**
     * Receipt type and status must be non-null, because their codes are read directly. Tax system
     * code and card reader provider are left out of the values when null, so those columns are not
     * set from this receipt.
     */
    protected ContentValues receiptToValues(Receipt receipt) {
        ContentValues values = new ContentValues();

        if (receipt.getId() != null) {
            values.put("_id", receipt.getId());
        }

        // 1 Вступительные данные
        values.put("receipt_number", receipt.getReceiptNumber());
        values.put("receipt_type", receipt.getReceiptType().code);
        putDecimal(values, "total_amount", receipt.getTotalAmount());
        putDecimal(values, "cash_amount", receipt.getCashAmount());
        putDecimal(values, "card_amount", receipt.getCardAmount());
        values.put("status", receipt.getStatus().code);
        values.put("status_time", receipt.getStatusTime());
        values.put("trade_object_id", receipt.getTradeObjectId());
        values.put("kkm_id", receipt.getKkmId());
        values.put("sync_status", receipt.getSyncStatus());
        values.put("email_notification_address", receipt.getEmailNotificationAddress());
        values.put("phone_notification_address", receipt.getPhoneNotificationAddress());
        values.put("shift_number", receipt.getShiftNumber());
        values.put("external_id", receipt.getExternalId());
        values.put("fiscal_sign", receipt.getFiscalSign());
        values.put("fiscal_document_number", receipt.getFiscalDocumentNumber());
        values.put("fiscal_drive_number", receipt.getFiscalDriveNumber());
        values.put("fiscal_receipt_time", receipt.getFiscalReceiptTime());

        if (receipt.getTaxSystemCode() != null) {
            values.put("tax_system_code", receipt.getTaxSystemCode().getCode());
        }

        // The map is replaced on the receipt itself with a TreeMap, so the JSON lists keys in
        // sorted order and the same amounts always give the same text.
        if (receipt.getPaymentAmountsInfo() != null) {
            if (receipt.getPaymentAmountsInfo() instanceof TreeMap) {
                // уже отсортирована
            } else {
                // приводим к отсортированной карте
                receipt.setPaymentAmountsInfo(
                        new TreeMap<String, BigDecimal>(receipt.getPaymentAmountsInfo())
                );
            }
        }
        values.put("payment_amounts_info", JsonUtils.toJson(receipt.getPaymentAmountsInfo()));

        values.put("server_id", receipt.getServerId());

        // 2 Платежные данные
        values.put("location", receipt.getLocation());
        values.put("slip", receipt.getSlip());
        if (receipt.getCardReaderProvider() != null) {
            values.put("card_reader_provider", receipt.getCardReaderProvider().code);
        }
        values.put("card_transaction_id", receipt.getCardTransactionId());

        // 3 Состояние
        values.put("error", receipt.getError());

        // 4 Спецификация
        values.put("receipt_content", receipt.getReceiptContent());

        // 5 ФП
        values.put("fp_id", receipt.getFpId());
        values.put("local_receipt_number", receipt.getLocalReceiptNumber());
        values.put("receipt_code", receipt.getReceiptCode());
        values.put("cashier_name", receipt.getCashierName());
        values.put("cashier_inn", receipt.getCashierInn());
        values.put("main_receipt_id", receipt.getMainReceiptId());
        values.put("recreated_receipt_id", receipt.getRecreatedReceiptId());

        return values;
    }


    @Override
    public Receipt readEntity(Cursor cursor) {
        Receipt receipt = new Receipt();

        // 1 Вступительные данные
        receipt.setId(BaseTable.getString(cursor, "_id"));
        receipt.setReceiptNumber(BaseTable.getString(cursor, "receipt_number"));
        receipt.setReceiptType(ReceiptType.fromCode(BaseTable.getInteger(cursor, "receipt_type")));
        receipt.setTotalAmount(BaseTable.getDecimal(cursor, "total_amount"));
        receipt.setCashAmount(BaseTable.getDecimal(cursor, "cash_amount"));
        receipt.setCardAmount(BaseTable.getDecimal(cursor, "card_amount"));
        receipt.setStatus(ReceiptStatus.fromCode(BaseTable.getInteger(cursor, "status")));
        receipt.setStatusTime(BaseTable.getLong(cursor, "status_time"));
        receipt.setTradeObjectId(BaseTable.getString(cursor, "trade_object_id"));
        receipt.setKkmId(BaseTable.getString(cursor, "kkm_id"));
        receipt.setSyncStatus(BaseTable.getInteger(cursor, "sync_status"));
        receipt.setPhoneNotificationAddress(BaseTable.getString(cursor, "phone_notification_address"));
        receipt.setEmailNotificationAddress(BaseTable.getString(cursor, "email_notification_address"));
        receipt.setShiftNumber(BaseTable.getLong(cursor, "shift_number"));
        receipt.setExternalId(BaseTable.getString(cursor, "external_id"));
        receipt.setFiscalDocumentNumber(BaseTable.getLong(cursor, "fiscal_document_number"));
        receipt.setFiscalDriveNumber(BaseTable.getLong(cursor, "fiscal_drive_number"));
        receipt.setFiscalSign(BaseTable.getLong(cursor, "fiscal_sign"));
        receipt.setFiscalReceiptTime(BaseTable.getLong(cursor, "fiscal_receipt_time"));

        // A NULL tax_system_code leaves the field unset instead of passing a missing code to
        // fromCode.
        if (!cursor.isNull(cursor.getColumnIndex("tax_system_code"))) {
            receipt.setTaxSystemCode(
                    TaxSystemCode.fromCode(BaseTable.getInteger(cursor, "tax_system_code"))
            );
        }

        // The JSON is parsed back into a TreeMap so a receipt read from the table carries the same
        // sorted map that receiptToValues writes.
        String paymentAmountsInfoStr = BaseTable.getString(cursor, "payment_amounts_info");
        if (paymentAmountsInfoStr != null) {
            receipt.setPaymentAmountsInfo(
                    new TreeMap<String, BigDecimal>(
                            JsonUtils.fromJson(
                                    paymentAmountsInfoStr, String.class, BigDecimal.class
                            )
                    )
            );
        }

        receipt.setServerId(BaseTable.getLong(cursor, "server_id"));

        // 2 Платежные данные
        receipt.setLocation(BaseTable.getString(cursor, "location"));
        receipt.setSlip(BaseTable.getString(cursor, "slip"));
        receipt.setCardTransactionId(BaseTable.getString(cursor, "card_transaction_id"));
        // Unlike tax_system_code, this value is passed to fromCode without a NULL check, so
        // fromCode receives whatever getInteger returns for an empty column.
        receipt.setCardReaderProvider(
                CardPaySystemType.fromCode(BaseTable.getInteger(cursor, "card_reader_provider"))
        );

        // 3 Состояние
        receipt.setError(BaseTable.getString(cursor, "error"));

        // 4 Спецификация
        receipt.setReceiptContent(BaseTable.getString(cursor, "receipt_content"));

        // 5 ФП
        receipt.setFpId(BaseTable.getLong(cursor, "fp_id"));
        receipt.setLocalReceiptNumber(BaseTable.getLong(cursor, "local_receipt_number"));
        receipt.setReceiptCode(BaseTable.getString(cursor, "receipt_code"));
        receipt.setCashierName(BaseTable.getString(cursor, "cashier_name"));
        receipt.setCashierInn(BaseTable.getString(cursor, "cashier_inn"));
        receipt.setMainReceiptId(BaseTable.getString(cursor, "main_receipt_id"));
        receipt.setRecreatedReceiptId(BaseTable.getString(cursor, "recreated_receipt_id"));

        return receipt;
    }


}
