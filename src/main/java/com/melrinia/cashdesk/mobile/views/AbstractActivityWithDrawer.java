package com.melrinia.cashdesk.mobile.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.util.CommonUtils;

import com.google.android.material.navigation.NavigationView;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.TradeObject;
import com.melrinia.cashdesk.mobile.models.User;

import resources.R;
import ui.BaseActivity;

/**
 * Base of the screens reached from the main navigation. Each names the navigation item it stands
 * for; setupDrawer puts the screen's content into a navigation drawer whose items open the other
 * screens, and joins the given toolbar to it.
 */
public abstract class AbstractActivityWithDrawer extends BaseActivity {

    /**
     * The screens of the main navigation. TAXI and TICKET share one drawer entry, the sale screen:
     * a cashbox group picked for the session opens the ticket screen, no group the taxi screen.
     */
    public enum NavigationItem {
        TAXI(R.id.navSale, TaxiActivity.class),
        TICKET(R.id.navSale, TicketActivity.class),
        RECEIPTS_HISTORY(R.id.navReceiptsHistory, ReceiptsHistoryActivity.class),
        REPORTS(R.id.navReports, ReportsActivity.class),
        SETTINGS(R.id.navSettings, SettingsActivity.class),
        NOTIFICATIONS(R.id.navNotifications, NotificationsListActivity.class),
        HELP(R.id.navHelp, HelpActivity.class);

        private final int menuId;
        private final Class<? extends AbstractActivityWithDrawer> activityClass;

        NavigationItem(int menuId, Class<? extends AbstractActivityWithDrawer> activityClass) {
            this.menuId = menuId;
            this.activityClass = activityClass;
        }

        public int getMenuId() {
            return menuId;
        }

        public Class<? extends AbstractActivityWithDrawer> getActivityClass() {
            return activityClass;
        }

        /**
         * The item behind a drawer entry; the sale entry resolves by the session's cashbox group,
         * as OrganizationInfoActivity does when the session starts.
         */
        static NavigationItem fromMenuId(int menuId) {
            if (menuId == R.id.navSale) {
                return CommonUtils.isEmpty2(App.getInstance().getCurrentGroup()) ? TAXI : TICKET;
            }
            for (NavigationItem item : values()) {
                if (item.menuId == menuId) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Unread notifications last counted by the notifications screen, shown by every drawer.
     */
    private static int unreadNotifications;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;

    protected abstract NavigationItem getNavigationItem();

    /**
     * Joins the toolbar to the drawer: its navigation button opens the drawer. The drawer is built
     * around the screen's content on the first call; later calls, e.g. from a fragment with its own
     * toolbar, only move the toggle to the new toolbar.
     */
    public void setupDrawer(Toolbar toolbar, Bundle savedInstanceState) {
        if (drawerLayout == null) {
            installDrawer();
        }

        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawerOpen, R.string.drawerClose);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        navigationView.setCheckedItem(getNavigationItem().getMenuId());
        showCurrentUser();
        showNotificationsBadge();
    }

    /**
     * Sets the toolbar of the screen's layout as its action bar with the given title.
     */
    protected Toolbar formatTitle(String title) {
        return setupToolbar(title);
    }

    /**
     * Shows the number of unread notifications next to the notifications entry; 0 shows none.
     */
    public void updateNotificationsBadge(int unreadAmount) {
        unreadNotifications = unreadAmount;
        if (navigationView != null) {
            showNotificationsBadge();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; the next Back leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Moves the view set by setContentView into a DrawerLayout next to the navigation view.
     */
    private void installDrawer() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View screen = content.getChildAt(0);

        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.navigation_drawer, content, false);
        content.removeView(screen);
        drawerLayout.addView(screen, 0, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(drawerLayout);

        navigationView = (NavigationView) drawerLayout.findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                drawerLayout.closeDrawer(GravityCompat.START);
                NavigationItem target = NavigationItem.fromMenuId(item.getItemId());
                if (target != null && target != getNavigationItem()) {
                    open(target);
                }
                return true;
            }
        });
        // The header naming the signed-in user opens that user's profile.
        navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(AbstractActivityWithDrawer.this, CurrentUserProfileActivity.class));
            }
        });
    }

    /**
     * A screen already in the back stack is brought forward rather than started again. Leaving a
     * screen other than the sale screen finishes it, so Back from any drawer screen returns to the
     * sale screen.
     */
    private void open(NavigationItem target) {
        Intent intent = new Intent(this, target.getActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        if (getNavigationItem() != NavigationItem.TAXI && getNavigationItem() != NavigationItem.TICKET) {
            finish();
        }
    }

    /**
     * The drawer header names the signed-in user and the trade object of the session.
     */
    private void showCurrentUser() {
        View header = navigationView.getHeaderView(0);
        User user = App.getInstance().getCurrentUser();
        TradeObject tradeObject = App.getInstance().getCurrentTradeObject();

        ((TextView) header.findViewById(R.id.headerUserName)).setText(user != null ? user.getFio() : null);
        ((TextView) header.findViewById(R.id.headerTradeObject)).setText(tradeObject != null ? tradeObject.getName() : null);
    }

    private void showNotificationsBadge() {
        Menu menu = navigationView.getMenu();
        MenuItem item = menu.findItem(R.id.navNotifications);
        item.setTitle(unreadNotifications > 0
                ? getString(R.string.navNotificationsCount, unreadNotifications)
                : getString(R.string.navNotifications));
    }
}
