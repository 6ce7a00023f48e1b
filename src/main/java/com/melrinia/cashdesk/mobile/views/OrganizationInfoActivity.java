/*
 * Drives the post-login choice of organization, trade object and cashbox group, then opens a work
 * session. On a fresh start it shows the organization list. If the user belongs to exactly one
 * organization, that one is picked automatically. A trade object id passed by an external start is
 * applied directly. Each selection callback leads to the next: organization, then trade object,
 * then cashbox group. When the organization requires a route sheet for an open trade object, a
 * picture is taken first. The group waits in pendingData across that round trip. The sticky
 * SessionResult then opens TicketActivity or TaxiActivity, chosen by whether the current group is
 * empty.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Organization;
import com.melrinia.cashdesk.mobile.models.OrganizationMemberLink;
import com.melrinia.cashdesk.mobile.models.OrganizationPropertyName;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;
import com.melrinia.cashdesk.mobile.views.fragments.CashboxListFragment;
import com.melrinia.cashdesk.mobile.views.fragments.OrganizationListFragment;
import com.melrinia.cashdesk.mobile.views.fragments.TradeObjectListFragment;

import app.request.SessionRequest;

import resources.AnimIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.database2.NomenclatureTable;
import app.database2.OrganizationMemberLinkDao;
import app.database2.OrganizationTable;
import app.database2.TradeObjectDao;
import app.database2.UserDao;

import app.util.CommonUtils;
import app.util.SnackbarUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ui.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrganizationInfoActivity extends BaseActivity
        implements OrganizationListFragment.OrganizationSelectionListener,
        TradeObjectListFragment.TradeObjectListener,
        CashboxListFragment.CashboxSelectionListener {

    /**
     * Loaded once per process from the application context, so later instances reuse the same
     * object.
     */
    private static SharedPreferences defaultPreferences;

    /**
     * Group id chosen in onCashDeskSelected; it must outlive the picture activity, so it is also
     * written to and read from the saved state under "ENTER_NOMENCLATURE_GROUP_ID".
     */
    private String pendingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (defaultPreferences == null) {
            defaultPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        }

        setContentView(LayoutIds.activityContainer);
        // After recreation the framework restores the fragments, so the list and any automatic
        // selection run only on a fresh start.
        if (savedInstanceState == null) {
            loadUserOrganizations();
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the group so onActivityResult still has it if the activity was recreated while
        // the picture was being taken.
        pendingData = savedInstanceState.getString("ENTER_NOMENCLATURE_GROUP_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ENTER_NOMENCLATURE_GROUP_ID", pendingData);
    }

    @Override
    public void onBackPressed() {
        // With nothing left on the back stack, leaving this screen resets the application state
        // and restarts at EnterActivity in a new, cleared task.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            App.getInstance().reset();
            Intent intent = new Intent(this, EnterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(AnimIds.slideInLeft, AnimIds.fadeOut);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1: route sheet picture requested in onCashDeskSelected
        if (requestCode == 1) {
            // Only on RESULT_OK does the pending group become current and a session request go out
            // with the image path; a cancel or any other result shows a persistent snackbar and
            // opens no session.
            if (resultCode == RESULT_OK) {
                App.getInstance().setCurrentGroup(pendingData);

                String imagePath = data.getStringExtra("EXTRA_IMAGE_PATH");
                new SessionRequest(App.getInstance().getCurrentTradeObject().getOrganizationId(),
                        App.getInstance().getCurrentTradeObject().getId(),
                        pendingData, imagePath).executeAndPost();
            } else {
                SnackbarUtils.showIndefiniteSnackbar(this, getString(StringIds.imageCaptureError));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void loadUserOrganizations() {
        String userId = App.getInstance().getCurrentUser().getId();
        OrganizationMemberLinkDao organizationMemberLinkDao = new OrganizationMemberLinkDao();
        Set organizationIds = organizationMemberLinkDao.getSortedOrganizationIds(userId);
        // The list is placed first, so that onOrganizationSelected finds it by its class-name tag
        // and chooses showFragment over replaceFragment.
        replaceFragment(OrganizationListFragment.newInstance(), ViewIds.mainContainer);

        // Exactly one membership skips the choice: for ids {A}, the link for A is looked up,
        // organization A is loaded and selected. With zero ids, or two or more, the list simply
        // stays on screen.
        if (organizationIds.size() == 1) {
            Iterator iter = organizationIds.iterator();
            OrganizationMemberLink linkOfUserToOrg = new OrganizationMemberLinkDao().findByUserAndOrganization(userId, (String)iter.next());
            Organization organization = new OrganizationTable().findById(linkOfUserToOrg.getOrganizationId());
            onOrganizationSelected(organization);
        }

        // The trade object named by an external start is chosen without the lists.
        String tradeObjectId = getIntent().getStringExtra("KEY_TRADE_OBJECT");
        // A missing extra skips the lookup; when the lookup yields null, nothing further happens.
        TradeObject tradeObject = tradeObjectId != null ? new TradeObjectDao().findById(tradeObjectId) : null;
        if (tradeObject != null) {
            // This runs after any single-organization auto-selection, so one start can pass
            // through both.
            onTradeObjectSelected(new OrganizationTable().findById(tradeObject.getOrganizationId()), tradeObject);
        }
    }

    @Override
    public void onOrganizationSelected(Organization organization) {
      User currentUser = App.getInstance().getCurrentUser();
      // The user's first name, last name and patronymic are replaced with those stored on this
      // organization's membership link and saved through UserDao, so the name in use follows the
      // selected organization.
      OrganizationMemberLink organizationMemberLink = new OrganizationMemberLinkDao()
        .findByUserAndOrganization(currentUser.getId(), organization.getId());
      currentUser.setFirstName(organizationMemberLink.getFirstName());
      currentUser.setLastName(organizationMemberLink.getLastName());
      currentUser.setPatronymic(organizationMemberLink.getPatronymic());
      new UserDao().update(currentUser);

        if (getSupportFragmentManager().findFragmentByTag(OrganizationListFragment.class.getName()) != null) {
            showFragment(TradeObjectListFragment.newInstance(organization), ViewIds.mainContainer);
        } else {
            replaceFragment(TradeObjectListFragment.newInstance(organization), ViewIds.mainContainer);
        }
    }

    @Override
    public void onTradeObjectSelected(Organization organization, TradeObject tradeObject) {
        // Stored in App because onCashDeskSelected, onActivityResult and other screens read the
        // current trade object from there, not from arguments.
        App.getInstance().setCurrentTradeObject(tradeObject);
        NomenclatureTable nomenclatureTable = new NomenclatureTable();
        List allNomenclatures = nomenclatureTable.findAllVisible();
        // With no visible nomenclature there is no group to choose, so the session starts at once
        // with group "". onReportResult later checks that empty group with CommonUtils.isEmpty2.
        if (allNomenclatures.size() > 0) {
            CashboxListFragment cashdeskFragment = CashboxListFragment.newInstance();
            showFragment(cashdeskFragment, ViewIds.mainContainer);
        } else {
            onCashDeskSelected("");
        }
    }

    @Override
    public void onCashDeskSelected(String cashdeskGroup) {
        TradeObject tradeObject = App.getInstance().getCurrentTradeObject();
        // Saved before any picture activity starts, so both the direct path and onActivityResult
        // use the same group.
        pendingData = cashdeskGroup;

        OrganizationTable organizationTable = new OrganizationTable();
        Organization organization = organizationTable.findById(App.getInstance()
                .getCurrentTradeObject().getOrganizationId());
        // Boolean.parseBoolean yields true only for "true", ignoring case; a null or any other
        // property value means no route sheet.
        boolean requestRouteSheet = Boolean.parseBoolean(organization
                .getPropertyValue(OrganizationPropertyName.REQUEST_ROUTE_SHEET));

        // A picture is required only while the trade object's end time is null or 0. For example,
        // with the property "true" and endTime 0, SelectPictureActivity starts with request code
        // 1. With a non-zero endTime, the session request is sent directly.
        if (requestRouteSheet && (tradeObject.getEndTime() == null || tradeObject.getEndTime() == 0)) {
            Intent intent = new Intent(this, SelectPictureActivity.class);
            startActivityForResult(intent, 1);
        } else {
            // The current group must be set before the request, because onReportResult reads it to
            // pick the next screen.
            App.getInstance().setCurrentGroup(pendingData);
            SessionRequest request = new SessionRequest(App.getInstance()
                    .getCurrentTradeObject().getOrganizationId(), App.getInstance()
                    .getCurrentTradeObject().getId(), pendingData);
            request.executeAndPost();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onReportResult(SessionRequest.SessionResult reportResult) {
        // Removing the sticky event stops it from being delivered again when a subscriber
        // registers later.
        EventBus.getDefault().removeStickyEvent(reportResult);
        Intent ticketActivity;
        // A non-empty group leads to TicketActivity; an empty group, as from the no-nomenclature
        // path, leads to TaxiActivity.
        if (!CommonUtils.isEmpty2(App.getInstance().getCurrentGroup())) {
            ticketActivity = new Intent(this, TicketActivity.class);
        } else {
            ticketActivity = new Intent(this, TaxiActivity.class);
        }
        ticketActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The external receipt extra from this activity's intent is passed on as is, including
        // when it is absent.
        ticketActivity.putExtra("KEY_EXTERNAL_RECEIPT", getIntent().getStringExtra("KEY_EXTERNAL_RECEIPT"));
        startActivity(ticketActivity);
    }

}
