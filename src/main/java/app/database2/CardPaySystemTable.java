/*
 * Maps CardPaySystem objects to card_ps_table rows with an autoincrement integer _id, an
 * organization id, settings text and an integer type code. It uses the app database helper with
 * caching off. Rows are read back either per organization or, through getSelected, as the
 * lowest-_id row.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CardPaySystemTable extends AppTable<CardPaySystem>
{

    /**
     * Returns every row whose organization_id equals the argument, as CardPaySystem objects in an
     * untyped list.
     */
    public List findByOrganization(String organizationId)
    {
        Cursor cursor = null;
        try
        {
            cursor = queryByColumn("organization_id", organizationId);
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
     * The selected pay system is the first stored row, as findFirst returns it.
     */
    public CardPaySystem getSelected()
    {
        return findFirst();
    }

    @Override
    protected String getTableName()
    {
        return "card_ps_table";
    }

    /**
     * _id is left out when null, so an insert lets SQLite assign the next autoincrement value. The
     * type is stored as its code field, so getType must not be null.
     */
    protected ContentValues buildValues(CardPaySystem cardPaySystem)
    {
        ContentValues values = new ContentValues();

        if (cardPaySystem.getId() != null)
        {
            values.put("_id", cardPaySystem.getId());
        }
        values.put("organization_id", cardPaySystem.getOrganizationId());
        values.put("settings", cardPaySystem.getSettings());
        values.put("type", cardPaySystem.getType().code);
        return values;
    }

    /**
     * Migration SQL for older tables: "ALTER TABLE card_ps_table ADD COLUMN organization_id
     * TEXT;".
     */
    public String buildOrganizationIdColumnSql()
    {
        return buildAddColumnSql("organization_id", "TEXT", null);
    }

    @Override
    public CardPaySystem readEntity(Cursor cursor)
    {
        CardPaySystem cardPaySystem = new CardPaySystem();
        cardPaySystem.setId(BaseTable.getInteger(cursor, "_id"));
        cardPaySystem.setOrganizationId(BaseTable.getString(cursor, "organization_id"));
        cardPaySystem.setSettings(BaseTable.getString(cursor, "settings"));
        // If the type column is missing, fromCode receives null.
        cardPaySystem.setType(CardPaySystemType.fromCode(BaseTable.getInteger(cursor, "type")));
        return cardPaySystem;
    }

    @Override
    protected ContentValues toContentValues(Object obj)
    {
        return buildValues((CardPaySystem) obj);
    }

    @Override
    protected Map getColumns()
    {
        Map<String, String> columns = new HashMap();
        columns.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        columns.put("organization_id", "TEXT");
        columns.put("type", "INTEGER");
        columns.put("settings", "TEXT");
        return columns;
    }
}
