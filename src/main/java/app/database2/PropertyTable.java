/*
 * Stores free-form name/value properties attached to other entities, keyed by an entity id plus an
 * EntityType name. findProperty fetches one property, and getPropertiesMap gathers all of an
 * entity's properties into a name-to-value map. OrganizationTable uses getPropertiesMap to fill an
 * organization's properties. Rows are written through the base table with propertyToValues and
 * read back with readEntity.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrinia.cashdesk.mobile.models.EntityProperty;
import com.melrinia.cashdesk.mobile.models.EntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyTable extends BaseTable<EntityProperty> {

    public EntityProperty findProperty(String entityId, EntityType entityType, String name) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();

        String where = String.format("%s = ? AND %s = ? AND %s = ?", "entity_id",
                "entity_type", "name");

        // All three parts must match, with the type compared by its enum name, the same text
        // propertyToValues writes. Only the first matching row is read, and null comes back when
        // no row matches.
        Cursor cursor = db.query(this.getTableName(), null, where, new String[]{entityId, entityType.name(), name}, null, null, null);

        // Читаем данные
        EntityProperty result = null;
        if (cursor.moveToNext()) {
            result = readEntity(cursor);
        }
        cursor.close();

        return result;
    }

    public Map getPropertiesMap(String entityId, EntityType entityType) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();

        String where = String.format("%s = ? AND %s = ?", "entity_id",
                "entity_type");

        // There is no ORDER BY, so an entity's rows come in no set order.
        Cursor cursor = db.query(this.getTableName(), null, where, new String[]{entityId, entityType.name()}, null, null, null);

        List entities = new ArrayList<EntityProperty>();
        while (cursor.moveToNext()) {
            entities.add(readEntity(cursor));
        }
        cursor.close();

        Map<String, String> map = new HashMap<String, String>();

        // When a name appears in more than one row, the value put last wins, and with no set row
        // order that choice is not fixed. An entity with no rows yields an empty map.
        for (EntityProperty entity : (List<EntityProperty>)entities) {
            map.put(entity.getName(), entity.getValue());
        }
        return map;
    }

    protected ContentValues propertyToValues(EntityProperty object) {
        ContentValues values = new ContentValues();
        // Leaving _id out for a new property lets the AUTOINCREMENT key assign one.
        if (object.getId() != null) {
            values.put("_id", object.getId());
        }
        values.put("entity_id", object.getEntityId());
        values.put("entity_type", object.getEntityType().name());
        values.put("name", object.getName());
        values.put("value", object.getValue());
        return values;
    }

    @Override
    protected EntityProperty readEntity(Cursor cursor) {
        EntityProperty result = new EntityProperty();
        result.setId(this.getString(cursor, "_id"));
        result.setEntityId(this.getString(cursor, "entity_id"));
        // The stored enum name is turned back into the type with EntityType.fromName.
        result.setEntityType(EntityType.fromName(this.getString(cursor, "entity_type")));
        result.setName(this.getString(cursor, "name"));
        result.setValue(this.getString(cursor, "value"));

        return result;
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return propertyToValues((EntityProperty) object);
    }

    @Override
    protected String getTableName() {
        return "property";
    }

    @Override
    protected Map<String, String> getColumns() {
        return new HashMap<String, String>() {{
            put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
            put("entity_id", "TEXT");
            put("entity_type", "TEXT");
            put("name", "TEXT");
            put("value", "TEXT");
        }};
    }

}
