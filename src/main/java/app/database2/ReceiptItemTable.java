/*
 * Persists receipt line items, one row per line. Prices, quantities and VAT are kept as text,
 * while calculation method and payment subject are kept as integer codes. Items are created from a
 * nomenclature entry, copied between receipts or built in memory, then read back per receipt as
 * cursors or lists. Totals sum each item's full or discounted amount with MoneyMath at scale 2.
 * getRoundingDifference and getReceiptTotal derive the whole-receipt rounding discount from the
 * discounted total.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.MoneyMath;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CalculationMethod;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.PaymentSubject;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiptItemTable extends AppTable<ReceiptItem> {

    public ReceiptItemTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public ReceiptItemTable() {
        this(App.getInstance().getDatabase());
    }

    /**
     * Builds an item from the nomenclature entry, inserts it at once, and returns it carrying the
     * id that insert produced.
     */
    public ReceiptItem createItem(String receiptId, Nomenclature nomenclature,
                                  BigDecimal quantity, BigDecimal price, String receiptNote) {
        ReceiptItem item = new ReceiptItem();
        item.setNomenclatureId(nomenclature.getId());
        item.setDescription(receiptNote);
        item.setReceiptId(receiptId);
        item.setQuantity(quantity);
        // An explicit price wins. Otherwise the nomenclature's selling price is used, or zero when
        // that is also null.
        if (price != null) {
            item.setPrice(price);
        } else {
            item.setPrice(nomenclature.getSellingPrice() != null ? nomenclature.getSellingPrice() : BigDecimal.ZERO);
        }
        item.setVatValue(nomenclature.getVatValue());
        // New items always start as FULL_PAY, so a partial or credit method has to be set
        // afterwards.
        item.setCalculationMethod(CalculationMethod.FULL_PAY);
        item.setPaymentSubject(nomenclature.getPaymentSubject());
        item.setId(String.valueOf(this.insert(item)));
        return item;
    }

    /**
     * The copy gets no id, so insert assigns a new row in the target receipt. The source item is
     * not changed.
     */
    public void copyItem(String receiptId, ReceiptItem from) {
        ReceiptItem item = new ReceiptItem();
        item.setDescription(from.getDescription());
        item.setReceiptId(receiptId);
        item.setQuantity(from.getQuantity());
        item.setPrice(from.getPrice());
        item.setVatValue(from.getVatValue());
        item.setNomenclatureId(from.getNomenclatureId());
        item.setCalculationMethod(from.getCalculationMethod());
        item.setPaymentSubject(from.getPaymentSubject());
        this.insert(item);
    }

    /**
     * Returns an item that is not stored and has no receipt id or nomenclature id. The caller must
     * fill those in before inserting it.
     */
    public ReceiptItem buildItem(Nomenclature nomenclature, BigDecimal price, String receiptNote) {
        ReceiptItem receiptItem = new ReceiptItem();

        receiptItem.setPrice(price);
        // The quantity defaults to one, parsed from a string with three decimals.
        receiptItem.setQuantity(MoneyMath.parseMoney("1.000"));
        receiptItem.setVatValue(nomenclature.getVatValue());
        receiptItem.setCalculationMethod(CalculationMethod.FULL_PAY);
        receiptItem.setPaymentSubject(nomenclature.getPaymentSubject());
        receiptItem.setDescription(receiptNote);

        return receiptItem;
    }

    public void deleteByReceipt(String receiptId) {

        SQLiteDatabase db = getDbHelper().getWritableDatabase();

        String where = String.format("%s = ?", "receipt_id");
        db.delete(getTableName(), where, new String[]{receiptId});

        // db.delete does not notify observers on its own, so the notification is sent here.
        App.notifyUriChanged(getContentUri());
    }

    /**
     * Returns null when no database helper is set; otherwise the caller owns the cursor. Rows come
     * back in no set order.
     */
    public Cursor queryByReceipt(String receiptId) {
        if (getDbHelper() != null) {
            SQLiteDatabase db = getDbHelper().getReadableDatabase();
            String where = String.format("%s = ?", "receipt_id");
            return db.query(this.getTableName(), null, where, new String[]{receiptId}, null, null, null);
        }
        return null;
    }

    public List<ReceiptItem> listByReceipt(String receiptId) {
        Cursor cursor = queryByReceipt(receiptId);

        try {
            return readList(cursor);
        } finally {
            cursor.close();
        }

    }

    protected ContentValues itemToValues(ReceiptItem item) {
        ContentValues values = new ContentValues();

        if (item.getId() != null) {
            values.put("_id", item.getId());
        }

        putDecimal(values, "price", item.getPrice());
        values.put("description", item.getDescription());
        values.put("receipt_id", item.getReceiptId());
        values.put("nomenclature_id", item.getNomenclatureId());
        // The quantity is stored as the BigDecimal's toString text. SQL that compares it
        // numerically has to cast it, as countUnmatchedItems does.
        values.put("quantity", item.getQuantity().toString());
        putDecimal(values, "vat_value", item.getVatValue());

        // A missing method is written as FULL_PAY's code, so every stored row has a calculation
        // method.
        if (item.getCalculationMethod() == null) {
            values.put("calculation_method", CalculationMethod.FULL_PAY.getCode());
        } else {
            values.put("calculation_method", item.getCalculationMethod().getCode());
        }

        // A missing subject is likewise stored as PRODUCT, the same default readEntity applies to
        // null or zero codes.
        if (item.getPaymentSubject() == null) {
            values.put("payment_subject", PaymentSubject.PRODUCT.getCode());
        } else {
            values.put("payment_subject", item.getPaymentSubject().getCode());
        }

        return values;
    }

    /**
     * Reads the same rows as listByReceipt, one at a time, and closes the cursor even when reading
     * fails.
     */
    public List<ReceiptItem> readItems(String receiptId) {
        Cursor cursor = null;

        try {
            cursor = queryByReceipt(receiptId);

            List<ReceiptItem> result = new ArrayList<ReceiptItem>();

            while (cursor.moveToNext()) {
                result.add(readEntity(cursor));
            }

            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public BigDecimal getRoundingDifference(String receiptId) {
        // When total rounding is turned off in preferences, the difference is zero.
        if (!PreferenceAccessor.getBool(BoolPref.RECEIPT_TOTAL_ROUNDING)) return BigDecimal.ZERO;
        BigDecimal totalDiscounted = getTotalDiscounted(receiptId);
        if (totalDiscounted != null) {
            Double doubleValue = totalDiscounted.doubleValue();
            // The floor is taken through a double. For example, a discounted total of 123.45
            // floors to 123.0, and the result is MoneyMath.differenceScaled2 of 123.45 and 123.0.
            Double minTotal = Math.floor(doubleValue);
            BigDecimal minTotalDecimal = BigDecimal.valueOf(minTotal);
            return MoneyMath.differenceScaled2(totalDiscounted, minTotalDecimal);
        }
        return null;
    }

    @Override
    public ReceiptItem readEntity(Cursor cursor) {
        ReceiptItem result = new ReceiptItem();

        result.setId(this.getString(cursor, "_id"));
        result.setPrice(getDecimal(cursor, "price"));
        result.setDescription(this.getString(cursor, "description"));
        result.setReceiptId(this.getString(cursor, "receipt_id"));
        result.setNomenclatureId(this.getString(cursor, "nomenclature_id"));
        result.setQuantity(getDecimal(cursor, "quantity"));
        result.setVatValue(getDecimal(cursor, "vat_value"));
        // Stored codes are turned back into enums with fromCode, matching the getCode values that
        // itemToValues writes.
        result.setCalculationMethod(CalculationMethod.fromCode(this.getInteger(cursor, "calculation_method")));

        Integer paymentSubjectCode = this.getInteger(cursor, "payment_subject");

        // Если код null или 0 - по умолчанию Товар
        if (paymentSubjectCode == null || paymentSubjectCode == 0) {
            result.setPaymentSubject(PaymentSubject.PRODUCT);
        } else {
            result.setPaymentSubject(PaymentSubject.fromCode(paymentSubjectCode));
        }

        return result;
    }

    public BigDecimal getTotalDiscounted(String receiptId) {
        Cursor cursor = null;

        try {
            cursor = queryByReceipt(receiptId);

            // Because the sum starts at zero, a receipt with no items totals zero rather than
            // null.
            BigDecimal total = BigDecimal.ZERO;

            for (ReceiptItem item : this.readList(cursor)) {
                // Adds each item's discounted amount for all its units. getTotal below sums the
                // undiscounted amount in the same way.
                total = MoneyMath.sumScaled2(total, item.getPriceForAllDiscounted());
            }

            return total;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public BigDecimal getTotal(String receiptId) {
        Cursor cursor = null;

        try {
            cursor = queryByReceipt(receiptId);

            BigDecimal total = BigDecimal.ZERO;

            for (ReceiptItem item : this.readList(cursor)) {
                total = MoneyMath.sumScaled2(total, item.getPriceForAll());
            }

            return total;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Number of the receipt's items whose quantity is not a positive number, which a fiscal
     * register cannot take. Zero when every item has a quantity, and for a receipt never stored
     * (id null, e.g. the MSPOS free receipt), which has no stored items.
     */
    public BigDecimal countUnmatchedItems(String receiptId) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + getTableName()
                + " WHERE receipt_id = ? AND (quantity IS NULL OR CAST(quantity AS REAL) <= 0)", new String[]{String.valueOf(receiptId)});
        try {
            // COUNT(*) yields a single row, so the zero fallback only covers a cursor that has no
            // row.
            return cursor.moveToFirst() ? BigDecimal.valueOf(cursor.getLong(0)) : BigDecimal.ZERO;
        } finally {
            cursor.close();
        }
    }

    /**
     * Discount of the receipt as a whole, beyond what its item lines carry: the rounding
     * difference of its discounted total, zero when total rounding is off. Drivers that send
     * discounted lines send this amount as the receipt's discount.
     */
    public BigDecimal getReceiptTotal(String receiptId) {
        BigDecimal difference = getRoundingDifference(receiptId);
        return difference == null ? BigDecimal.ZERO : difference;
    }

    /**
     * Discounted amount of the receipt's items handed over on credit (partial settlement and
     * credit, transfer on credit): the cost that stays unpaid when the receipt closes. Zero for a
     * receipt paid in full.
     */
    public BigDecimal getRemainingCost(String receiptId) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        // The two credit method codes are bound as strings into the IN list. Items with any other
        // calculation method are left out of the sum.
        Cursor cursor = db.query(getTableName(), null, "receipt_id = ? AND calculation_method IN (?, ?)",
                new String[]{receiptId,
                        String.valueOf(CalculationMethod.PARTIAL_SETTLEMENT_AND_CREDIT.getCode()),
                        String.valueOf(CalculationMethod.TRANSFER_ON_CREDIT.getCode())},
                null, null, null);
        try {
            BigDecimal total = BigDecimal.ZERO;
            for (ReceiptItem item : this.readList(cursor)) {
                // Summed from zero at scale 2, the same way getTotalDiscounted sums.
                total = MoneyMath.sumScaled2(total, item.getPriceForAllDiscounted());
            }
            return total;
        } finally {
            cursor.close();
        }
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return itemToValues((ReceiptItem) object);
    }

    @Override
    protected Map<String, String> getColumns() {

        return new HashMap<String, String>() {
            {
                put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
                put("nomenclature_id", "TEXT");
                put("receipt_id", "TEXT");
                put("description", "TEXT");
                // The decimal columns are TEXT and are read back with getDecimal into BigDecimal
                // values.
                put("price", "TEXT");
                put("quantity", "TEXT");
                put("vat_value", "TEXT");
                put("calculation_method", "INTEGER");
                put("payment_subject", "INTEGER");
            }
        };
    }

    @Override
    protected String getTableName() {
        return "receipt_item";
    }
}
