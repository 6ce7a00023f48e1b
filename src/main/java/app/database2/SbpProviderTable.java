/*
 * Maps SbpProvider objects to ibank_sbp_provider rows holding an autoincrement integer _id, name,
 * url and a created integer. It extends the raw BaseTable directly, so its no-argument constructor
 * gets the App storage helper with caching off, not the database helper that AppTable subclasses
 * use.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.melrinia.cashdesk.client.bean.SbpProvider;

import java.util.HashMap;
import java.util.Map;

public class SbpProviderTable extends BaseTable
{

	@Override
	protected String getTableName()
	{
		return "ibank_sbp_provider";
	}

	@Override
	protected Map getColumns()
	{
		Map<String, String> columns = new HashMap();
		columns.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		columns.put("name", "TEXT");
		columns.put("url", "TEXT");
		columns.put("created", "INTEGER");

		return columns;
	}

	@Override
	protected ContentValues toContentValues(Object obj)
	{
		return buildValues((SbpProvider) obj);
	}

	@Override
	protected SbpProvider readEntity(Cursor cursor)
	{
		SbpProvider sbpProvider = new SbpProvider();
		// _id and created are read as Long and are null when their columns are missing.
		sbpProvider.setId(BaseTable.getLong(cursor, "_id"));
		sbpProvider.setName(BaseTable.getString(cursor, "name"));
		sbpProvider.setUrl(BaseTable.getString(cursor, "url"));
		sbpProvider.setCreated(BaseTable.getLong(cursor, "created"));
		return sbpProvider;
	}

	protected ContentValues buildValues(SbpProvider sbpProvider)
	{
		ContentValues contentValues = new ContentValues();

		// _id is left out when null, so an insert lets SQLite assign the next autoincrement value.
		if (sbpProvider.getId() != null)
		{
			contentValues.put("_id", sbpProvider.getId());
		}

		contentValues.put("name", sbpProvider.getName());
		contentValues.put("url", sbpProvider.getUrl());
		contentValues.put("created", sbpProvider.getCreated());
		return contentValues;
	}
}
