/*
 * Runs SyncOrganizationsTask synchronously for user 1001 against a backend started from
 * /backend-seed.json. setUp signs in first with a token from that backend. Local rows are written
 * through the table and DAO classes before the sync, and results are read back through Permissions
 * and the link DAOs. organization() and tradeObject() build rows with only an id, a name and, for
 * trade objects, the owning organization.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.database2.OrganizationMemberLinkDao;
import app.database2.OrganizationTable;
import app.database2.TradeObjectDao;
import app.database2.TradeObjectMemberLinkDao;
import app.request.TokenRequest;

import com.melrinia.cashdesk.mobile.AppTestSupport;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.Permission;
import com.melrinia.cashdesk.mobile.models.TradeObject;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ui.Permissions;

/**
 * The organization sync against the backend stand-in (seed: user 1001 in organizations 1 and 2,
 * trade objects 11 and 21): the member link's permission bits as the server grants them, and the
 * user's links to what the server no longer returns removed.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncOrganizationsTaskTest {

    @Before
    public void signIn() throws Exception {
        AppTestSupport.startBackend("/backend-seed.json");
        // The access token becomes the App's current key before any test body runs, so the sync
        // task finds it already set.
        App.getInstance().setCurrentKey(((TokenRequest.TokenResult) new TokenRequest("79990000001", "secret").execute()).accessToken);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private static Organization organization(String id) {
        Organization organization = new Organization();
        organization.setId(id);
        organization.setName("Организация " + id);
        return organization;
    }

    private static TradeObject tradeObject(String id, String organizationId) {
        TradeObject tradeObject = new TradeObject();
        tradeObject.setId(id);
        tradeObject.setName("Объект " + id);
        tradeObject.setOrganizationId(organizationId);
        return tradeObject;
    }

    @Test
    public void memberLinkKeepsThePermissionBitsTheServerGrants() throws Exception {
        // Organization 1 is already known with a link without rights (updated), 2 is new (created).
        new OrganizationTable().insert(organization("1"));
        // The existing link starts with BigInteger.ZERO, no bits at all. Any permission that
        // checks true below can therefore only come from the server's bits replacing it.
        new OrganizationMemberLinkDao().createLink("1001", "1", "Кассир", BigInteger.ZERO, null, null, null, null, null);

        new SyncOrganizationsTask(false, "1001").doInBackground();

        // Organization 1 grants bits 28 and 57, organization 2 only bit 28.
        assertTrue(Permissions.checkPermission("1001", "1", Permission.RECEIPTS_CASH_PAYMENT));
        assertTrue(Permissions.checkPermission("1001", "1", Permission.RECEIPTS_CARD_PAYMENT));
        // REPORTS and RECEIPTS_EXCEED_LIMITS stay false, so the sync stores the granted bits
        // without adding others.
        assertFalse(Permissions.checkPermission("1001", "1", Permission.REPORTS));
        assertFalse(Permissions.checkPermission("1001", "1", Permission.RECEIPTS_EXCEED_LIMITS));
        assertTrue(Permissions.checkPermission("1001", "2", Permission.RECEIPTS_CASH_PAYMENT));
        assertFalse(Permissions.checkPermission("1001", "2", Permission.RECEIPTS_CARD_PAYMENT));
    }

    @Test
    public void syncDeletesTheUsersStaleLinks() throws Exception {
        OrganizationTable organizations = new OrganizationTable();
        TradeObjectDao tradeObjects = new TradeObjectDao();
        OrganizationMemberLinkDao organizationLinks = new OrganizationMemberLinkDao();
        TradeObjectMemberLinkDao tradeObjectLinks = new TradeObjectMemberLinkDao();
        organizations.insert(organization("1"));
        organizations.insert(organization("99"));
        tradeObjects.insert(tradeObject("11", "1"));
        tradeObjects.insert(tradeObject("98", "99"));
        // User 1001 is linked to organizations 1 and 99 and to trade objects 11 and 98, and user
        // 1003 shares 99 and 98. The server's answer for 1001 holds neither 99 nor 98.
        organizationLinks.createLink("1001", "1", "Кассир", BigInteger.ZERO, null, null, null, null, null);
        organizationLinks.createLink("1001", "99", "Кассир", BigInteger.ZERO, null, null, null, null, null);
        organizationLinks.createLink("1003", "99", "Кассир", BigInteger.ZERO, null, null, null, null, null);
        tradeObjectLinks.insertLink("1001", "11");
        tradeObjectLinks.insertLink("1001", "98");
        tradeObjectLinks.insertLink("1003", "98");

        new SyncOrganizationsTask(false, "1001").doInBackground();

        // User 1001 ends with exactly the server's sets. Organization 2 and trade object 21 are
        // added, 99 and 98 are removed, and 1 and 11 are kept.
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), organizationLinks.getOrganizationIds("1001"));
        assertEquals(new HashSet<>(Arrays.asList("11", "21")), tradeObjectLinks.getTradeObjectIdsByUser("1001"));
        // Another user's links to the same organization and trade object stay.
        assertEquals(new HashSet<>(Arrays.asList("99")), organizationLinks.getOrganizationIds("1003"));
        assertEquals(new HashSet<>(Arrays.asList("98")), tradeObjectLinks.getTradeObjectIdsByUser("1003"));
    }
}
