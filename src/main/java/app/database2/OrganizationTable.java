/*
 * Maps Organization objects to rows of the "organizations" table and back. The tax-system list is
 * packed into one integer mask column when written and unpacked into a list when read. Each read
 * also loads the organization's properties from PropertyTable, which costs one extra query per
 * organization.
 */
package app.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.BitUtils;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.EntityType;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrganizationTable extends BaseTable<Organization> {

    public OrganizationTable(SQLiteOpenHelper dbHelper) {
        super(false, dbHelper);
    }

    /**
     * Uses the helper from App.getInstance().getStorage(), while the receipt tables below default
     * to getDatabase().
     */
    public OrganizationTable() {
        this(App.getInstance().getStorage());
    }

    protected ContentValues organizationToValues(Organization object) {
        ContentValues values = new ContentValues();
        values.put("_id", object.getId());
        values.put("shortName", object.getName());
        values.put("address", object.getAddress());
        values.put("inn", object.getInn());
        // Each tax code adds the value BitUtils.setBit returns for that code on a zero mask, and
        // these values are summed. The order of the list does not change the stored mask.
        Integer mask = 0;

        if (object.getTaxSystemList() != null) {
            for (TaxSystemCode taxSystemCode : object.getTaxSystemList()) {
                mask += BitUtils.setBit(0, taxSystemCode.getCode());
            }
            values.put("tax_system_mask", mask);
        } else {
            // A null list is stored as Integer.MAX_VALUE rather than zero. readEntity has no
            // special case for it and tests it like any other mask.
            values.put("tax_system_mask", Integer.MAX_VALUE);
        }

        return values;
    }

    @Override
    public Organization readEntity(Cursor cursor) {
        Organization organization = new Organization();
        PropertyTable propertyTable = new PropertyTable();
        organization.setId(getString(cursor, "_id"));
        organization.setName(getString(cursor, "shortName"));
        organization.setAddress(getString(cursor, "address"));
        organization.setInn(getString(cursor, "inn"));
        List<TaxSystemCode> taxSystemCodes = new ArrayList<TaxSystemCode>();
        // Only positions below the number of TaxSystemCode constants are tested, and each set
        // position becomes a code through fromCode. A code must therefore equal its bit position
        // to survive a write and read.
        for (int index = 0; index < TaxSystemCode.values().length; index++) {
            if (BitUtils.isBitSet(getInteger(cursor, "tax_system_mask"), index)) {
                taxSystemCodes.add(TaxSystemCode.fromCode(index));
            }
        }
        organization.setTaxSystemList(taxSystemCodes);
        // This runs one property query for every organization read, so reading N organizations
        // runs N extra queries.
        organization.setProperties(propertyTable.getPropertiesMap(organization.getId(), EntityType.ORGANIZATION));
        return organization;
    }

    @Override
    protected ContentValues toContentValues(Object object) {
        return organizationToValues((Organization) object);
    }

    @Override
    protected Map<String, String> getColumns() {
        return new HashMap<String, String>() {{
            // The id is TEXT and not generated, so organizationToValues always writes the model's
            // own id.
            put("_id", "TEXT PRIMARY KEY");
            put("shortName", "TEXT");
            put("address", "TEXT");
            put("inn", "TEXT");
            put("tax_system_mask", "INTEGER");
        }};
    }

    @Override
    public String getTableName() {
        return "organizations";
    }
}
