/*
 * Stores a selling price for each combination of organization, trade object and nomenclature
 * entry. The three id columns together form the primary key instead of an _id column. For this
 * reason the class overrides buildCreateTableSql to append a composite PRIMARY KEY clause.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.TradeObjectNomenclature;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TradeObjectNomenclatureTable extends AppTable<TradeObjectNomenclature> {

    /**
     * These names appear in the PRIMARY KEY clause in this order.
     */
    public static String[] keyColumns = {
            "organization_id",
            "trade_object_id",
            "nomenclature_id"
    };

    public TradeObjectNomenclatureTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public TradeObjectNomenclatureTable() {
    }

    public void deleteByOrganizationAndNomenclature(String organizationId, Long nomenclatureId) {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();

        String where = String.format("%s = ? AND %s = ?", "organization_id", "nomenclature_id");
        // The nomenclature id is bound as its decimal string. Every trade object of that
        // organization loses its row for the entry.
        db.delete(this.getTableName(), where, new String[] { organizationId, String.valueOf(nomenclatureId) });

        App.notifyUriChanged(getContentUri());
    }

    protected ContentValues nomenclatureToValues(TradeObjectNomenclature object) {
        ContentValues values = new ContentValues();

        values.put("organization_id", object.getOrganizationId());
        values.put("trade_object_id", object.getTradeObjectId());
        values.put("nomenclature_id", object.getNomenclatureId());

        // No row id is written, so rows are identified only by the three key columns.
        putDecimal(values, "selling_price", object.getSellingPrice());

        return values;
    }

    @Override
    protected TradeObjectNomenclature readEntity(Cursor cursor) {
        TradeObjectNomenclature result = new TradeObjectNomenclature();

        result.setOrganizationId(this.getString(cursor, "organization_id"));
        result.setTradeObjectId(this.getString(cursor, "trade_object_id"));
        result.setNomenclatureId(this.getLong(cursor, "nomenclature_id"));
        result.setSellingPrice(getDecimal(cursor, "selling_price"));

        return result;
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return nomenclatureToValues((TradeObjectNomenclature) object);
    }

    @Override
    protected Map<String, String> getColumns() {

        Map<String, String> map = new HashMap<String, String>();

        map.put("organization_id", "TEXT");
        map.put("trade_object_id", "TEXT");
        map.put("nomenclature_id", "TEXT");
        map.put("selling_price", "TEXT");

        return map;
    }

    @Override
    public String buildCreateTableSql() {

        String query = "";

        // колонки
        for (Map.Entry<String,String> entry : getColumns().entrySet()) {
            // Each column adds a leading ", name type". HashMap iteration gives the columns in no
            // set order.
            query = String.format("%s, %s %s", query, entry.getKey(), entry.getValue());
        }

        if (getExtraSchema() != null) {
            query = String.format("%s, %s", query, getExtraSchema());
        }

        query += String.format(",  PRIMARY KEY (%s)", StringUtils.join(keyColumns, ','));
        // Removes the separator in front of the first column. For example, with columns a TEXT and
        // b TEXT, ", a TEXT, b TEXT,  PRIMARY KEY
        // (organization_id,trade_object_id,nomenclature_id)" becomes "a TEXT, b TEXT,  PRIMARY KEY
        // (...)". The result is then wrapped in CREATE TABLE.
        query = query.replaceFirst(", ", "");

        query = String.format("CREATE TABLE %s (%s);", getTableName(), query);
        return query;
    }

    @Override
    protected String getTableName() {
        return "trade_object_nomenclature";
    }

}
