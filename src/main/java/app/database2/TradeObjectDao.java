/*
 * Maps the trade_objects table to the TradeObject model: readEntity builds a model from a cursor
 * row, and toValues produces the ContentValues written back.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.melrinia.cashdesk.mobile.models.TradeObject;

import java.util.HashMap;
import java.util.Map;

// -- TRADE OBJECTS

public class TradeObjectDao extends BaseTable<TradeObject> {

	@Override
	protected ContentValues toContentValues(Object value) {
		return toValues((TradeObject) value);
	}

	@Override
	public TradeObject readEntity(Cursor cursor) {
		TradeObject tradeObject = new TradeObject();
		tradeObject.setId(getString(cursor, "_id"));
		tradeObject.setName(getString(cursor, "name"));
		tradeObject.setOrganizationId(getString(cursor, "organization_id"));
		tradeObject.setAddress(getString(cursor, "address"));
		// occupied is an INTEGER column; toValues stores the flag through booleanToInteger, and
		// getBoolean reads it back here.
		tradeObject.setOccupied(getBoolean(cursor, "occupied"));
		tradeObject.setEndTime(getLong(cursor, "end_time"));
		return tradeObject;
	}

	@Override
	protected Map getColumns() {
		return new HashMap<String, String>() {{
			// _id is a TEXT primary key with no autoincrement, so each row's id comes from the
			// model.
			put("_id", "TEXT PRIMARY KEY");
			put("name", "TEXT");
			put("organization_id", "TEXT");
			put("address", "TEXT");
			put("occupied", "INTEGER");
			put("end_time", "INTEGER");
		}};
	}

	protected ContentValues toValues(TradeObject tradeObject) {
		ContentValues values = new ContentValues();
		values.put("_id", tradeObject.getId());
		values.put("name", tradeObject.getName());
		values.put("address", tradeObject.getAddress());
		values.put("organization_id", tradeObject.getOrganizationId());
		values.put("occupied", booleanToInteger(tradeObject.isOccupied()));
		values.put("end_time", tradeObject.getEndTime());
		return values;
	}

	@Override
	protected String getTableName() {
		return "trade_objects";
	}
}
