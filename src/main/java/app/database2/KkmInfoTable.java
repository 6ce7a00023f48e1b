/*
 * Stores KkmInfo records in kkm_info, keyed by a text _id that the caller supplies. Each record
 * holds organization, fiscal storage and registration numbers, model, a JSON profile, a default
 * flag and a status code. Organization lookups return only rows with ACTIVE status. setDefault
 * first clears the flag for the current trade object's organization and then sets it on one row.
 * Each row read also rewrites an ATOL profile's XML driver settings into JSON in the returned
 * object, while the stored profile text stays as it was.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.atol.drivers.fptr.settings.DeviceSettings;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.KktType;
import com.melrinia.cashdesk.mobile.models.KkmInfo;
import com.melrinia.cashdesk.mobile.models.KkmStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import json.JsonUtils;
import app.kkt.settings.AtolKkt;
import app.util.Logger;

@SuppressWarnings("unchecked")
public class KkmInfoTable extends AppTable<KkmInfo>
{

    @Override
    protected String getTableName()
    {
        return "kkm_info";
    }

    /**
     * Uses the app database helper through AppTable, with caching off.
     */
    public KkmInfoTable()
    {
    }

    /**
     * Lets callers pass their own helper, for example during schema creation or migration.
     */
    public KkmInfoTable(SQLiteOpenHelper dbHelper)
    {
        super(dbHelper);
    }

    /**
     * _id is always written because it is a text primary key with no autoincrement. A null
     * isDefault is stored as 0, and getStatus must not be null because its code is read.
     */
    protected ContentValues buildValues(KkmInfo kkmInfo)
    {
        ContentValues values = new ContentValues();
        values.put("_id", kkmInfo.getId());
        values.put("organization_id", kkmInfo.getOrganizationId());
        values.put("fiscal_storage_number", kkmInfo.getFiscalStorageNumber());
        values.put("kmm_number", kkmInfo.getKkmNumber());
        values.put("model", kkmInfo.getModel());
        values.put("profile", kkmInfo.getProfile());
        values.put("reg_number", kkmInfo.getRegNumber());
        values.put("is_default", booleanToInteger(kkmInfo.isDefault()));
        values.put("status", kkmInfo.getStatus().getCode());

        return values;
    }

    @Override
    protected Map getColumns()
    {
        Map<String, String> columns = new HashMap<String, String>();
        columns.put("_id", "TEXT PRIMARY KEY");
        columns.put("organization_id", "TEXT");
        columns.put("fiscal_storage_number", "TEXT");
        columns.put("kmm_number", "TEXT");
        columns.put("model", "TEXT");
        columns.put("profile", "TEXT");
        columns.put("reg_number", "TEXT");
        columns.put("is_default", "INTEGER");
        columns.put("status", "INTEGER");
        return columns;
    }

    @Override
    protected ContentValues toContentValues(Object obj)
    {
        return buildValues((KkmInfo) obj);
    }

    @Override
    public KkmInfo readEntity(Cursor cursor)
    {
        KkmInfo kkmInfo = new KkmInfo();
        kkmInfo.setId(getString(cursor, "_id"));
        kkmInfo.setOrganizationId(getString(cursor, "organization_id"));
        kkmInfo.setFiscalStorageNumber(getString(cursor, "fiscal_storage_number"));
        kkmInfo.setKkmNumber(getString(cursor, "kmm_number"));
        kkmInfo.setModel(getString(cursor, "model"));
        kkmInfo.setProfile(getString(cursor, "profile"));
        kkmInfo.setRegNumber(getString(cursor, "reg_number"));
        kkmInfo.setDefault(getBoolean(cursor, "is_default"));
        // When the status column is missing, the KkmInfo keeps its own default status.
        Integer status = getInteger(cursor, "status");
        if (status != null)
        {
            kkmInfo.setStatus(KkmStatus.fromCode(status));
        }
        // Runs on every read, so callers of readEntity, findDefault and findByOrganization see
        // JSON settings for ATOL profiles.
        applyProfileSettings(kkmInfo);
        return kkmInfo;
    }

    // Для профилей АТОЛ переводит XML-настройки драйвера в JSON
    private void applyProfileSettings(KkmInfo kkmInfo)
    {
        // An exception while parsing the profile or converting its settings is logged and
        // swallowed. kkmInfo's profile is replaced only by the last step, so a failure leaves it
        // unchanged. Non-ATOL profiles and ATOL profiles with empty settings are never modified.
        try
        {
            KktProfile profile = JsonUtils.fromJson(kkmInfo.getProfile(), KktProfile.class);
            if (profile.getKktType() == KktType.ATOL)
            {
                if (!JsonUtils.isEmpty(profile.getSettings()))
                {
                    DeviceSettings settings = new DeviceSettings();
                    settings.fromXML(profile.getSettings());
                    profile.setSettings(JsonUtils.toJson(AtolKkt.fromDeviceSettings(settings)));
                    kkmInfo.setProfile(JsonUtils.toJson(profile));
                }
            }
        }
        catch (Exception e)
        {
            Logger.logThrowable(e);
        }
    }

    /**
     * Both the organization id and the ACTIVE code are bound arguments; the caller must close the
     * returned cursor.
     */
    public Cursor queryActiveByOrganization(String organizationId)
    {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        return db.query(
                getTableName(),
                null,
                String.format("%s = ? AND %s = ?", "organization_id", "status"),
                new String[]{organizationId, Integer.toString(KkmStatus.ACTIVE.getCode())},
                null,
                null,
                String.format("%s DESC", "status")
        );
    }

    /**
     * Requires is_default = 1, ACTIVE status and a matching organization. It returns the first
     * match, or null when none exists, so an inactive default row is never returned.
     */
    public KkmInfo findDefault(String organizationId)
    {
        Cursor cursor = null;
        try
        {
            cursor = queryWhere(
                    String.format("%s = ? AND %s = ? AND %s = ?",
                            "is_default",
                            "status",
                            "organization_id"
                    ),
                    Integer.toString(1),
                    Integer.toString(KkmStatus.ACTIVE.getCode()),
                    organizationId
            );
            return cursor.moveToNext() ? (KkmInfo) readEntity(cursor) : null;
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
     * Sets is_default to 0 for every row of the organization, whatever its status. It sends no
     * notification of its own.
     */
    public void clearDefault(String organizationId)
    {
        getDbHelper().getReadableDatabase().execSQL(
                String.format(
                        "UPDATE %s SET %s = 0 WHERE %s = ?",
                        "kkm_info",
                        "is_default",
                        "organization_id"
                ),
                new String[]{organizationId}
        );
    }

    @SuppressWarnings("unused")
    public void setDefault(String id)
    {
        // The organization comes from the current trade object, not from the row. If the row
        // belongs to a different organization, its flag is still set, but findDefault for the
        // current organization will not see it.
        String organizationId = App.getInstance().getCurrentTradeObject().getOrganizationId();
        // Clearing runs before setting, so this organization ends with only the chosen row
        // flagged.
        clearDefault(organizationId);
        getDbHelper().getReadableDatabase().execSQL(
                String.format(
                        "UPDATE %s SET %s = 1 WHERE %s = ?",
                        "kkm_info",
                        "is_default",
                        "_id"
                ),
                new String[]{id}
        );
        // A single notification covers both the clearing and the setting statements.
        App.notifyUriChanged(getContentUri());
    }

    /**
     * Only ACTIVE rows of the organization are returned, each already passed through
     * applyProfileSettings.
     */
    public List findByOrganization(String organizationId)
    {
        Cursor cursor = null;
        try
        {
            cursor = queryActiveByOrganization(organizationId);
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
     * True if any active row's model text contains the localized display name of the MSPOS type,
     * so a model with extra text around that name still matches.
     */
    public boolean hasMsposModel(String organizationId)
    {
        List<KkmInfo> infos = findByOrganization(organizationId);
        for (KkmInfo info : infos)
        {
            if (info.getModel().contains(App.getInstance().getString(KktType.MSPOS.getNameResId())))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the KKT type parsed from each active row's profile; the profiles are read after
     * applyProfileSettings has run.
     */
    public boolean hasKktType(String organizationId, KktType type)
    {
        List<KkmInfo> infos = findByOrganization(organizationId);
        for (KkmInfo info : infos)
        {
            KktProfile profile = JsonUtils.fromJson(info.getProfile(), KktProfile.class);
            if (profile.getKktType() == type)
            {
                return true;
            }
        }
        return false;
    }
}
