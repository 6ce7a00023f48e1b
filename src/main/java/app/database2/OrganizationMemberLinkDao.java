/*
 * Stores and reads rows of user_organization_link, which ties a user id to an organization id
 * along with a role name, permission bits and personal details. readEntity and toValues convert
 * between a cursor row or ContentValues and the OrganizationMemberLink model, and getColumns lists
 * each column with its SQL type. Lookups return sets of organization ids, a cursor joined with
 * organizations, or a single link. The delete methods notify the content URI only when rows were
 * removed, and the four column-definition getters return add-column SQL for the name and inn
 * columns.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.OrganizationMemberLink;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.util.CommonUtils;

public class OrganizationMemberLinkDao extends BaseTable {

	@Override
	protected ContentValues toContentValues(Object value) {
		return toValues((OrganizationMemberLink) value);
	}

	@Override
	public OrganizationMemberLink readEntity(Cursor cursor) {
		OrganizationMemberLink organizationMemberLink = new OrganizationMemberLink();
		// _id is an autoincrement INTEGER column, so it is read as an Integer and turned into the
		// String the model holds.
		organizationMemberLink.setId(getInteger(cursor, "_id").toString());
		organizationMemberLink.setUserId(getString(cursor, "user_id"));
		organizationMemberLink.setOrganizationId(getString(cursor, "organization_id"));
		organizationMemberLink.setUserRole(getString(cursor, "role_name"));
		// A null role_perms gives BigInteger.ZERO, so permissions are never null after reading;
		// any other text must be the decimal form toValues writes, or the BigInteger constructor
		// throws NumberFormatException.
		if (getString(cursor, "role_perms") != null) {
			organizationMemberLink.setPermissions(new BigInteger(getString(cursor, "role_perms")));
		} else {
			organizationMemberLink.setPermissions(BigInteger.ZERO);
		}
		// Each optional text column calls its setter only when non-null, so a null column leaves
		// whatever default the new model has.
		if (getString(cursor, "position") != null) {
			organizationMemberLink.setPosition(getString(cursor, "position"));
		}
		if (getString(cursor, "first_name") != null) {
			organizationMemberLink.setFirstName(getString(cursor, "first_name"));
		}
		if (getString(cursor, "last_name") != null) {
			organizationMemberLink.setLastName(getString(cursor, "last_name"));
		}
		if (getString(cursor, "patronymic") != null) {
			organizationMemberLink.setPatronymic(getString(cursor, "patronymic"));
		}
		if (getString(cursor, "inn") != null) {
			organizationMemberLink.setInn(getString(cursor, "inn"));
		}
		return organizationMemberLink;
	}

	@Override
	protected Map getColumns() {
		// A HashMap, so the column order is not fixed; _id is the only column not typed TEXT.
		Map<String, String> columns = new HashMap<>();
		columns.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		columns.put("user_id", "TEXT");
		columns.put("organization_id", "TEXT");
		columns.put("role_perms", "TEXT");
		columns.put("role_name", "TEXT");
		columns.put("position", "TEXT");
		columns.put("first_name", "TEXT");
		columns.put("last_name", "TEXT");
		columns.put("patronymic", "TEXT");
		columns.put("inn", "TEXT");
		return columns;
	}

	protected ContentValues toValues(OrganizationMemberLink organizationMemberLink) {
		ContentValues values = new ContentValues();
		values.put("_id", organizationMemberLink.getId());
		values.put("user_id", organizationMemberLink.getUserId());
		values.put("organization_id", organizationMemberLink.getOrganizationId());
		// Permissions are written as the decimal text of the BigInteger, and readEntity parses that
		// text back into a BigInteger.
		values.put("role_perms", organizationMemberLink.getPermissions().toString());
		// роль «Кассир» сохраняется как «Водитель»
		values.put("role_name", CommonUtils.isNotEmpty((organizationMemberLink.getUserRole())) && organizationMemberLink.getUserRole().equals("Кассир") ? "Водитель" : organizationMemberLink.getUserRole());
		values.put("position", organizationMemberLink.getPosition());
		values.put("first_name", organizationMemberLink.getFirstName());
		values.put("last_name", organizationMemberLink.getLastName());
		values.put("patronymic", organizationMemberLink.getPatronymic());
		values.put("inn", organizationMemberLink.getInn());
		return values;
	}

	@Override
	public String getTableName() {
		return "user_organization_link";
	}

	/**
	 * Collects the organization id of every link row for the user into a HashSet: duplicate links
	 * collapse to one id and the order is unspecified. Unlike getSortedOrganizationIds, ids are
	 * kept even when no organizations row matches.
	 */
	public Set getOrganizationIds(String userId) {
		Cursor cursor = null;
		Set<String> ids = new HashSet<>();
		try {
			cursor = queryByColumn("user_id", userId);
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(cursor.getColumnIndex("organization_id")));
			}
		} finally {
			// The cursor is closed in finally even when reading throws; it stays null if
			// queryByColumn itself throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Uses the joined query, so the LinkedHashSet keeps the shortName order and holds only ids
	 * that match an organizations row; a user with no links gives an empty set.
	 */
	public Set getSortedOrganizationIds(String userId) {
		Cursor cursor = null;
		Set<String> ids = new LinkedHashSet<>();
		try {
			cursor = queryOrganizationsByUserId(userId);
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(cursor.getColumnIndex("organization_id")));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Возвращает курсор по связям пользователя с организациями,
	 * отсортированный по краткому наименованию организации.
	 */
	public Cursor queryOrganizationsByUserId(String userId) {
		// Inner join: only links whose organization_id matches an organizations row are returned.
		// Only the organization's columns and the link's organization_id are selected, so _id and
		// inn are the organization's own rather than the link's.
		String query =
		"SELECT organizations.*, organization_id FROM user_organization_link,organizations WHERE organizations._id=organization_id AND user_id=? ORDER BY shortName";

		String args[] = {userId};
		// The cursor is returned open; the caller must close it, as getSortedOrganizationIds does.
		Cursor cursor = getDbHelper().getReadableDatabase().rawQuery(query, args);
		return cursor;
	}

	public OrganizationMemberLink findByUserAndOrganization(
	String userId,
	String organizationId
	) {
		String where = String.format("%s = ? AND %s = ?", "user_id", "organization_id");
		String[] whereArgs = {userId, organizationId};

		Cursor cursor = null;
		try {
			cursor = getDbHelper().getReadableDatabase().query(getTableName(), null, where, whereArgs, null, null, null);

			// Only the first matching row is read, so extra rows for the same pair are ignored and
			// no match returns null. The finally block still closes the cursor after either
			// return.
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

	/**
	 * Builds a model with no id and hands it to insert, so the row passes through toValues and its
	 * role mapping; permissions must be non-null because toValues calls toString on them.
	 */
	public void createLink(String userId, String organizationId, String userRole, BigInteger permissions, String position,
	String firstName, String lastName, String patronymic, String inn) {

		OrganizationMemberLink organizationMemberLink = new OrganizationMemberLink();
		organizationMemberLink.setUserId(userId);
		organizationMemberLink.setOrganizationId(organizationId);
		organizationMemberLink.setUserRole(userRole);
		organizationMemberLink.setPermissions(permissions);
		organizationMemberLink.setPosition(position);
		organizationMemberLink.setFirstName(firstName);
		organizationMemberLink.setLastName(lastName);
		organizationMemberLink.setPatronymic(patronymic);
		organizationMemberLink.setInn(inn);
		insert(organizationMemberLink);
	}

	public void deleteByUserId(String userId) {
		String where = String.format("%s = ?", "user_id");
		String[] whereArgs = {userId};

		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		long deletedCount = db.delete(getTableName(), where, whereArgs);
		// Observers are notified only when at least one row went away, so deleting for a user with
		// no links signals nothing.
		if ((deletedCount) > 0) {
			App.notifyUriChanged(getContentUri());
		}
	}

	public void deleteByUserAndOrganization(String userId, String organizationId) {
		String where = String.format("%s = ? AND %s = ?", "user_id", "organization_id");
		String[] whereArgs = {userId, organizationId};

		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		long deletedCount = db.delete(getTableName(), where, whereArgs);
		if ((deletedCount) > 0) {
			App.notifyUriChanged(getContentUri());
		}
	}

	/**
	 * Each of these four getters returns what buildAddColumnSql builds for one TEXT column with
	 * null as the last argument; the columns are inn, first_name, last_name and patronymic.
	 */
	public String getInnColumnDefinition() {
		return buildAddColumnSql("inn", "TEXT", null);
	}

	public String getFirstNameColumnDefinition() {
		return buildAddColumnSql("first_name", "TEXT", null);
	}

	public String getLastNameColumnDefinition() {
		return buildAddColumnSql("last_name", "TEXT", null);
	}

	public String getPatronymicColumnDefinition() {
		return buildAddColumnSql("patronymic", "TEXT", null);
	}
}
