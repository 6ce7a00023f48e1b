/*
 * Stores Nomenclature records in the nomenclature table and reads them through a LEFT JOIN with
 * trade_object_nomenclature for the current trade object. queryNomenclatures is the shared read
 * path. It admits rows whose custom column equals 0 or that have a link row for the trade object.
 * It also exposes the trade object's price, falling back to the item's own price, as
 * nomenclature_price, which readEntity prefers. Filters from the query helpers are appended to it
 * as raw SQL fragments, including their ORDER BY.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.PaymentSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

@SuppressWarnings("unchecked")
public class NomenclatureTable extends AppTable<Nomenclature>
{
    @Override
    protected String getTableName()
    {
        return "nomenclature";
    }

    public NomenclatureTable()
    {
    }

    public NomenclatureTable(SQLiteOpenHelper dbHelper)
    {
        super(dbHelper);
    }

    @Override
    protected Map getColumns()
    {
        // A HashMap, so the column order in the generated CREATE TABLE is not the insertion order.
        Map<String, String> columns = new HashMap<String, String>();
        columns.put("_id", "TEXT PRIMARY KEY");
        columns.put("barcode", "TEXT");
        columns.put("name", "TEXT");
        columns.put("parent_id", "TEXT");
        columns.put("vat_value", "TEXT");
        columns.put("selling_price", "TEXT");
        columns.put("grouped", "INTEGER");
        columns.put("custom", "INTEGER");
        columns.put("picture", "TEXT");
        columns.put("visible", "INTEGER");
        columns.put("payment_subject", "INTEGER");

        return columns;
    }

    /**
     * Decimals are stored as text through putDecimal. A null grouped or visible flag becomes 0,
     * and a null payment subject is stored as PRODUCT's code.
     */
    protected ContentValues buildValues(Nomenclature nomenclature)
    {
        ContentValues cv = new ContentValues();
        cv.put("_id", nomenclature.getId());
        cv.put("barcode", nomenclature.getBarcode());
        cv.put("name", nomenclature.getName());
        cv.put("parent_id", nomenclature.getParentId());
        putDecimal(cv, "vat_value", nomenclature.getVatValue());
        putDecimal(cv, "selling_price", nomenclature.getSellingPrice());
        cv.put("grouped", booleanToInteger(nomenclature.getGrouped()));
        cv.put("picture", nomenclature.getPicture());
        cv.put("visible", booleanToInteger(nomenclature.getVisible()));
        if(nomenclature.getPaymentSubject() == null)
            cv.put("payment_subject", PaymentSubject.PRODUCT.getCode());
        else
            cv.put("payment_subject", nomenclature.getPaymentSubject().getCode());
        cv.put("custom", nomenclature.isCustom());

        return cv;
    }

    /**
     * Existing rows receive custom = 0, which the custom = ? test in queryNomenclatures admits
     * even when they have no trade-object link.
     */
    public String buildCustomColumnSql()
    {
        return buildAddColumnSql("custom", "INTEGER", "0");
    }

    @Override
    public Nomenclature readEntity(Cursor cursor)
    {
        Nomenclature nomenclature = new Nomenclature();
        nomenclature.setId(getString(cursor, "_id"));
        nomenclature.setBarcode(getString(cursor, "barcode"));
        nomenclature.setName(getString(cursor, "name"));
        nomenclature.setParentId(getString(cursor, "parent_id"));
        nomenclature.setVatValue(getDecimal(cursor, "vat_value"));
        // Rows of queryNomenclatures carry the price for the current trade object as
        // nomenclature_price; "selling_price" is there twice (own and trade object's).
        nomenclature.setSellingPrice(getDecimal(cursor, cursor.getColumnIndex("nomenclature_price") != -1 ? "nomenclature_price" : "selling_price"));
        nomenclature.setGrouped(getBoolean(cursor, "grouped"));
        nomenclature.setPicture(getString(cursor, "picture"));
        nomenclature.setVisible(getBoolean(cursor, "visible"));
        // A missing column and code 0 both become PRODUCT, mirroring the null default in
        // buildValues.
        Integer paymentSubject = getInteger(cursor, "payment_subject");
        if(paymentSubject == null || paymentSubject == 0)
            nomenclature.setPaymentSubject(PaymentSubject.PRODUCT);
        else
            nomenclature.setPaymentSubject(PaymentSubject.fromCode(paymentSubject));
        nomenclature.setCustom(getBoolean(cursor, "custom"));
        return nomenclature;
    }

    @Override
    protected ContentValues toContentValues(Object obj)
    {
        return buildValues((Nomenclature) obj);
    }

    /**
     * Returns the visible rows whose grouped flag is 1, limited to the rows queryNomenclatures
     * admits, in name order.
     */
    public List findAllVisible()
    {
        Cursor cursor = null;

        try
        {
            cursor = queryVisibleGrouped();
            return readList(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Deletes rows whose visible column equals 0. Rows with visible NULL do not match "= ?" and
     * are kept.
     */
    public void deleteInvisible()
    {
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        database.delete(
                getTableName(),
                String.format("%s = ?", "visible"),
                new String[]{String.valueOf(0)}
        );
        App.notifyUriChanged(getContentUri());
    }

    /**
     * Takes top-level rows (parent_id null) that are visible, have grouped = 0 and have no price
     * at all, and returns the first by name, or null.
     */
    public Nomenclature findFirstGrouped()
    {
        Cursor cursor = null;
        try
        {
            cursor = queryVisibleByParent(null, true, true);
            return cursor.moveToNext() ? (Nomenclature) readEntity(cursor) : null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * The ORDER BY is part of the filter text; this works only because queryNomenclatures appends
     * the filter at the very end of its SQL.
     */
    public Cursor queryVisibleGrouped()
    {
        return queryNomenclatures(
                String.format(
                        "%s = ? AND %s = ? ORDER BY grouped DESC, name",
                        "visible",
                        "grouped"
                ),
                new String[]{Integer.toString(1), Integer.toString(1)}
        );
    }

    /**
     * @param isGrouped - если true, выбирает только элементы (не группы).
     * @param nullPrice - если true, выбирает только записи без цены.
     */
    public Cursor queryVisibleByParent(String parentId, boolean isGrouped, boolean nullPrice)
    {
        // Arguments are collected in the same order as their placeholders. For example, parentId
        // "p1", isGrouped true and nullPrice false give "visible = ? AND parent_id = ? AND grouped
        // = ? AND nomenclature_price NOT NULL ORDER BY grouped DESC, name" with the values ["1",
        // "p1", "0"].
        List<String> valuesList = new ArrayList<String>();

        String where = String.format("%s = ?", "visible");
        valuesList.add(Integer.toString(1));

        // A null parent needs IS NULL, because "parent_id = ?" never matches NULL.
        if (parentId == null)
        {
            where = String.format("%s AND %s is null", where, "parent_id");
        }
        else
        {
            where = String.format("%s AND %s = ?", where, "parent_id");
            valuesList.add(parentId);
        }
        if (isGrouped)
        {
            where = String.format("%s AND %s = ?", where, "grouped");
            // booleanToInteger(false) yields 0, so isGrouped true keeps only rows with grouped =
            // 0.
            valuesList.add(BaseTable.booleanToInteger(false).toString());
        }
        // Если true - берет только те, у которых цена null (не назначена)
        String having = nullPrice?
                String.format(
                        "%s IS NULL", "nomenclature_price") :
                String.format("%s NOT NULL", "nomenclature_price");
        where = String.format("%s AND %s", where, having);
        // The leading space separates it from the condition, and it must stay last because the
        // whole fragment ends the SQL.
        String orderBy = " ORDER BY grouped DESC, name";
        where = String.format("%s%s", where, orderBy);
        return queryNomenclatures(where, valuesList.toArray(new String[valuesList.size()]));
    }

    /**
     * The fragment is applied only when both it and a non-empty values array are given; a fragment
     * passed without values is dropped. The first two arguments always bind the trade object id in
     * the join and "0" for the custom test, and the filter's own values follow in order.
     */
    public Cursor queryNomenclatures(String where, String[] values)
    {
        String[] allValues = {App.getInstance().getCurrentTradeObject().getId(), Integer.toString(0)};
        if(where != null && values != null && values.length > 0)
        {
            where = " AND " + where;
            allValues = ArrayUtils.addAll(allValues, values);

        }
        // Цена торгового объекта имеет приоритет над ценой номенклатуры
        String sql = "SELECT *, COALESCE(ton.selling_price, nomenclature.selling_price) as nomenclature_price"
                + " FROM nomenclature LEFT JOIN trade_object_nomenclature ton "
                + "ON nomenclature._id = ton.nomenclature_id "
                + "AND ton.trade_object_id = ?" +
                " WHERE (custom = " + "?" + " OR ton.nomenclature_id IS NOT NULL) " +
                where;
        // rawQuery returns an open cursor that the caller must close.
        SQLiteDatabase database = getDbHelper().getReadableDatabase();
        return database.rawQuery(sql, allValues);
    }
}
