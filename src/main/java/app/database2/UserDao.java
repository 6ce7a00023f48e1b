/*
 * Maps the user table to the User model, converting rows both ways, and adds lookups by device
 * token or by any single column. deleteByLogin notifies the content URI and drops the cache
 * through onDeleted, and queryAll leaves out one fixed login.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.User;

import java.util.HashMap;
import java.util.Map;

public class UserDao extends BaseTable<User> {

	@Override
	protected ContentValues toContentValues(Object value) {
		return toValues((User) value);
	}

	@Override
	public User readEntity(Cursor cursor) {
		User user = new User();
		user.setId(getString(cursor, "_id"));
		user.setLogin(getString(cursor, "login"));
		user.setFirstName(getString(cursor, "first_name"));
		user.setLastName(getString(cursor, "last_name"));
		user.setPatronymic(getString(cursor, "patronymic"));
		user.setPassword(getString(cursor, "password"));
		user.setPictureId(getString(cursor, "picture"));
		user.setDeviceToken(getString(cursor, "device_token"));
		user.setInn(getString(cursor, "inn"));
		// encrypted is written through booleanToInteger and read back with getBoolean.
		user.setEncrypted(getBoolean(cursor, "encrypted"));
		return user;
	}

	@Override
	protected Map getColumns() {
		return new HashMap<String, String>() {{
			put("_id", "INTEGER PRIMARY KEY");
			put("login", "TEXT");
			put("first_name", "TEXT");
			put("last_name", "TEXT");
			put("patronymic", "TEXT");
			put("password", "TEXT");
			put("picture", "TEXT");
			put("device_token", "TEXT");
			put("inn", "TEXT");
			put("encrypted", "TEXT");
		}};
	}

	protected ContentValues toValues(User user) {
		ContentValues values = new ContentValues();
		values.put("_id", user.getId());
		values.put("login", user.getLogin());
		values.put("first_name", user.getFirstName());
		values.put("last_name", user.getLastName());
		values.put("patronymic", user.getPatronymic());
		values.put("password", user.getPassword());
		values.put("picture", user.getPictureId());
		values.put("device_token", user.getDeviceToken());
		values.put("inn", user.getInn());
		values.put("encrypted", booleanToInteger(user.isEncrypted()));
		return values;
	}

	@Override
	protected String getTableName() {
		return "user";
	}

	public void deleteByLogin(String login) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		long deletedCount = db.delete(getTableName(),
				String.format("%s = ?", "login"),
				new String[]{login});
		// Notification and cache invalidation happen only when exactly one row was deleted; zero
		// or several deleted rows trigger neither.
		if (deletedCount == 1) {
			App.notifyUriChanged(getContentUri());
			onDeleted();
		}
	}

	/**
	 * Runs after deleteByLogin removed the user's row. Drops the cached rows, as deleteById does.
	 */
	protected void onDeleted() {
		invalidateCache();
	}

	public User findUniqueByColumn(String propName, String propValue) {
		Cursor cursor = null;
		try {
			cursor = queryByColumn(propName, propValue);

			// More than one matching row throws a RuntimeException rather than picking one,
			// whatever column is passed; a single row is returned, and none gives null.
			if (cursor.getCount() > 1) {
				throw new RuntimeException("В БД присутствует несколько пользователей с одним номером телефона");
			}

			if (cursor.moveToNext()) {
				return readEntity(cursor);
			} else {
				return null;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public User findByDeviceToken(String deviceToken) {
		Cursor cursor = null;
		try {
			cursor = queryByColumn("device_token", deviceToken);

			// Only the first row with this device token is read; no match returns null.
			if (cursor.moveToNext()) {
				return readEntity(cursor);
			} else {
				return null;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public Cursor queryAll() {
		// Returns every row except those whose login equals this fixed value, so every caller of
		// queryAll gets the same filter.
		return queryWhere(String.format("%s != ?", "login"), "75555555555");
	}
}
