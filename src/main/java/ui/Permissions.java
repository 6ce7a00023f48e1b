/*
 * Static checks of whether a user holds a permission in an organization, based on the stored
 * organization-member link for that pair. hasCurrentPermission applies the check to the app's
 * current user and the organization of the current trade object, and lacksPermission negates it. A
 * missing user, organization id or link always gives false.
 */
package ui;

import app.database2.OrganizationMemberLinkDao;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.OrganizationMemberLink;
import com.melrinia.cashdesk.mobile.models.Permission;
import com.melrinia.cashdesk.mobile.models.User;

public abstract class Permissions {

    public static boolean checkPermission(String userId,
            String organizationId,
            Permission permission) {
        boolean hasPermission = false;
        // If either id is null, the result is false without a database lookup.
        if ((userId != null) && (organizationId != null)) {
            OrganizationMemberLinkDao linkDao = new OrganizationMemberLinkDao();
            OrganizationMemberLink link = linkDao.findByUserAndOrganization(userId,
                                                                            organizationId);
            if (link != null) {
                // The Permission value itself decides whether the link's stored permissions grant
                // it.
                if (permission.hasPermission(link.getPermissions())) hasPermission = true;
            }
        }
        return hasPermission;
    }

    public static boolean hasCurrentPermission(Permission permission) {
        User user = App.getInstance().getCurrentUser();
        // When a user is set, the current trade object must be non-null, because its organization
        // id is read directly.
        return (user != null) && Permissions.checkPermission(user.getId(),
                                                             App.getInstance().getCurrentTradeObject()
                                                                .getOrganizationId(),
                                                             permission);
    }

    public static boolean lacksPermission(Permission permission) {
        return !Permissions.hasCurrentPermission(permission);
    }
}
