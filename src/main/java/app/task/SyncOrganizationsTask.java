/*
 * Mirrors the user's organizations and trade objects from the server into local tables, one
 * organization at a time. For each, it syncs the organization row, its properties and the user's
 * member link, then its trade objects and the user's links to them. Afterwards the user's links to
 * organizations and trade objects the server did not return are deleted; the organization and
 * trade-object rows themselves stay. Nothing here catches, so an exception from a request or table
 * ends the sync midway and reaches BaseAsyncTask. It returns null, so no result event is posted.
 */
package app.task;

import app.database2.BaseTable;
import app.database2.OrganizationMemberLinkDao;
import app.database2.OrganizationTable;
import app.database2.PropertyTable;
import app.database2.TradeObjectDao;
import app.database2.TradeObjectMemberLinkDao;
import app.request.PropertiesRequest;
import app.request.organization.MemberLinkRequest;
import app.request.organization.OrganizationsRequest;
import app.request.organization.TradeObjectsRequest;

import com.melrinia.cashdesk.mobile.models.EntityProperty;
import com.melrinia.cashdesk.mobile.models.EntityType;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.OrganizationMemberLink;
import com.melrinia.cashdesk.mobile.models.TradeObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SyncOrganizationsTask extends BaseAsyncTask {

    private String userId;

    public SyncOrganizationsTask(boolean notifyEnabled, String userId) {
        super(notifyEnabled);
        this.userId = userId;
    }

    @Override
    public Void doInBackground() {
        OrganizationsRequest.Response ur = (OrganizationsRequest.Response) new OrganizationsRequest(false).execute();
        BaseTable<Organization> orgTable = new OrganizationTable();
        BaseTable<TradeObject> tobjTable = new TradeObjectDao();
        PropertyTable propTable = new PropertyTable();
        OrganizationMemberLinkDao oldLinkDao = new OrganizationMemberLinkDao();
        TradeObjectMemberLinkDao tobjOldLinkDao = new TradeObjectMemberLinkDao();

        // Both sets start as every id linked to the user and lose each id the server returns for
        // an existing row; whatever remains is unlinked at the end. Example: with local links to A
        // and B and only A returned, B's link is deleted.
        Set<String> orgIdsToDelete = oldLinkDao.getOrganizationIds(userId);
        Set<String> trObjIdsToDelete = tobjOldLinkDao.getTradeObjectIdsByUser(userId);

        for (Organization organization: (List<Organization>) ur.getData()) {
            if (orgTable.exists(organization.getId())) {
                orgTable.update(organization);
                orgIdsToDelete.remove(organization.getId());
            } else {
                orgTable.insert(organization);
            }

            PropertiesRequest.PropertiesResult propsResponse = (PropertiesRequest.PropertiesResult) new PropertiesRequest(organization.getId(), EntityType.ORGANIZATION).execute();

            // Properties missing locally are inserted and changed values are updated;
            // Objects.equals also treats two nulls as equal. Properties absent from the response
            // are left alone.
            for (Map.Entry<String, String> entry: (Set<Map.Entry<String, String>>) propsResponse.getProperties().entrySet()) {
                EntityProperty property = propTable.findProperty(organization.getId(), EntityType.ORGANIZATION, entry.getKey());

                if (property == null) {
                    propTable.insert(new EntityProperty(organization.getId(), EntityType.ORGANIZATION, entry.getKey(), entry.getValue()));
                } else if (!Objects.equals(property.getValue(), entry.getValue())) {
                    property.setValue(entry.getValue());
                    propTable.update(property);
                }
            }

            OrganizationMemberLink link = ((MemberLinkRequest.Response) new MemberLinkRequest(organization.getId()).execute()).getData();
            // The user's stored link is created if absent; otherwise every role, permission,
            // position, name and INN field is overwritten from the server.
            OrganizationMemberLink linkCopy = oldLinkDao.findByUserAndOrganization(userId, organization.getId());

            if (linkCopy == null) {
                oldLinkDao.createLink(userId, organization.getId(),
                        link.getUserRole(), link.getPermissions(),
                        link.getPosition(), link.getFirstName(), link.getLastName(), link.getPatronymic(), link.getInn());
            } else {
                linkCopy.setUserRole(link.getUserRole());
                linkCopy.setPermissions(link.getPermissions());
                linkCopy.setPosition(link.getPosition());
                linkCopy.setFirstName(link.getFirstName());
                linkCopy.setLastName(link.getLastName());
                linkCopy.setPatronymic(link.getPatronymic());
                linkCopy.setInn(link.getInn());
                oldLinkDao.update(linkCopy);
            }

            TradeObjectsRequest.Response tobjResp = (TradeObjectsRequest.Response) new TradeObjectsRequest(organization.getId()).execute();

            for (TradeObject tobj: (List<TradeObject>) tobjResp.getData()) {
                if (tobjTable.exists(tobj.getId())) {
                    tobjTable.update(tobj);
                    trObjIdsToDelete.remove(tobj.getId());
                } else {
                    tobjTable.insert(tobj);
                }

                // Linking only when absent keeps repeated syncs from adding duplicate links.
                if (!tobjOldLinkDao.hasLink(userId, tobj.getId())) {
                    tobjOldLinkDao.insertLink(userId, tobj.getId());
                }
            }
        }

        // Deletion waits until every organization has been processed, since only then are the sets
        // final.
        for (String orgIdToDel: orgIdsToDelete) {
            oldLinkDao.deleteByUserAndOrganization(userId, orgIdToDel);
        }
        for (String trObjIdToDel: trObjIdsToDelete) {
            tobjOldLinkDao.deleteByUserAndTradeObject(userId, trObjIdToDel);
        }

        return null;
    }
}
