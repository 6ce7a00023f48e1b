/*
 * Keeps the user_trade_object_link table, which pairs a user id with a trade object id, and runs
 * queries that join it with trade_objects. readEntity and toValues convert between rows and
 * TradeObjectMemberLink, while the id-set readers, hasLink and insertLink work on the link table
 * alone. queryTradeObjectsByUserAndOrganization first calls hasActiveTradeObjects and uses its
 * answer to pick which filter the joined query applies.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.TradeObjectMemberLink;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TradeObjectMemberLinkDao extends BaseTable {

	@Override
	protected ContentValues toContentValues(Object value) {
		return toValues((TradeObjectMemberLink) value);
	}

	@Override
	public TradeObjectMemberLink readEntity(Cursor cursor) {
		TradeObjectMemberLink tradeObjectMemberLink = new TradeObjectMemberLink();
		// _id is an INTEGER autoincrement column, read as an Integer and kept in the model as a
		// String.
		tradeObjectMemberLink.setId(getInteger(cursor, "_id").toString());
		tradeObjectMemberLink.setUserId(getString(cursor, "user_id"));
		tradeObjectMemberLink.setTradeObjectId(getString(cursor, "trade_object_id"));
		return tradeObjectMemberLink;
	}

	@Override
	protected Map getColumns() {
		return new HashMap<String, String>() {{
			put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
			put("user_id", "TEXT");
			put("trade_object_id", "TEXT");
		}};
	}

	protected ContentValues toValues(TradeObjectMemberLink organizationMemberLink) {
		ContentValues values = new ContentValues();
		values.put("_id", organizationMemberLink.getId());
		values.put("user_id", organizationMemberLink.getUserId());
		values.put("trade_object_id", organizationMemberLink.getTradeObjectId());
		return values;
	}

	@Override
	protected String getTableName() {
		return "user_trade_object_link";
	}

	/**
	 * Returns the distinct user ids linked to one trade object; duplicate links collapse in the
	 * HashSet and the order is unspecified. getTradeObjectIdsByUser does the same lookup in the
	 * other direction.
	 */
	public Set getUserIdsByTradeObject(String tradeObjectId) {
		Cursor cursor = null;
		Set<String> ids = new HashSet<>();
		try {
			cursor = queryByColumn("trade_object_id", tradeObjectId);
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(cursor.getColumnIndex("user_id")));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	public Set getTradeObjectIdsByUser(String userId) {
		Cursor cursor = null;
		Set<String> ids = new HashSet<>();
		try {
			cursor = queryByColumn("user_id", userId);
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(cursor.getColumnIndex("trade_object_id")));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	public Cursor queryTradeObjectsByUserAndOrganization(String userId, String organizationId) {
		// When at least one linked trade object of the organization has a non-null end_time, only
		// those are listed; otherwise only those with occupied 0 are. Example: links to A
		// (end_time null, occupied 0) and B (end_time set) return B alone, while A linked alone
		// returns A. organization_id is the trade_objects column, since the link table has none.
		// The cursor is returned open for the caller to close.
		if (hasActiveTradeObjects(userId, organizationId)) {
			String query =
					"SELECT trade_objects._id, name, address, occupied, end_time " +
							"FROM trade_objects,user_trade_object_link " +
							"WHERE trade_objects._id=trade_object_id " +
							"AND user_id=? " +
							"AND organization_id=? " +
							"AND trade_objects.end_time NOT NULL " +
							"ORDER BY name";

			String args[] = {userId, organizationId};
			Cursor cursor = getDbHelper().getReadableDatabase().rawQuery(query, args);
			return cursor;
		} else {
			String query =
					"SELECT trade_objects._id, name, address, occupied, end_time " +
							"FROM trade_objects,user_trade_object_link " +
							"WHERE trade_objects._id=trade_object_id " +
							"AND user_id=? " +
							"AND organization_id=? " +
							"AND trade_objects.occupied = ? " +
							"ORDER BY name";

			// The occupied flag is bound as the text "0"; SQLite applies the column's INTEGER
			// affinity in the comparison, so it matches rows stored as 0 by booleanToInteger.
			String args[] = {userId, organizationId, "0"};
			Cursor cursor = getDbHelper().getReadableDatabase().rawQuery(query, args);
			return cursor;
		}
	}

	public boolean hasActiveTradeObjects(String userId, String organizationId) {
		Cursor cursor = null;
		try {
			String query =
					"SELECT COUNT(*) FROM trade_objects,user_trade_object_link " +
							"WHERE trade_objects._id=trade_object_id " +
							"AND user_id=? " +
							"AND organization_id=? " +
							"AND trade_objects.end_time NOT NULL";

			String args[] = {userId, organizationId};
			cursor = getDbHelper().getReadableDatabase().rawQuery(query, args);
			// COUNT(*) always yields exactly one row, so the first moveToNext lands on it and
			// column 0 holds the count.
			cursor.moveToNext();
			return cursor.getInt(0) > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public boolean hasLink(String userId, String tradeObjectId) {
		Cursor cursor = null;
		try {
			cursor = queryWhere(
					String.format("%s = ? AND %s = ?", "user_id", "trade_object_id"),
					userId,
					tradeObjectId);
			// Only the row count matters; no row is read.
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Nothing here looks for an existing pair; hasLink is the separate check a caller can make
	 * first.
	 */
	public void insertLink(String userId, String tradeObjectId) {
		TradeObjectMemberLink tradeObjectMemberLink = new TradeObjectMemberLink();
		tradeObjectMemberLink.setUserId(userId);
		tradeObjectMemberLink.setTradeObjectId(tradeObjectId);
		insert(tradeObjectMemberLink);
	}

	public void deleteByUser(String userId) {
		String where = String.format("%s = ?", "user_id");
		String[] whereArgs = {userId};

		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		long deletedCount = db.delete(getTableName(), where, whereArgs);
		// The content URI is notified only when rows were actually removed.
		if ((deletedCount) > 0) {
			App.notifyUriChanged(getContentUri());
		}
	}

	public void deleteByUserAndTradeObject(String userId, String tradeObjectId) {
		String where = String.format("%s = ? AND %s = ?", "user_id", "trade_object_id");
		String[] whereArgs = {userId, tradeObjectId};

		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		long deletedCount = db.delete(getTableName(), where, whereArgs);
		if ((deletedCount) > 0) {
			App.notifyUriChanged(getContentUri());
		}
	}
}
