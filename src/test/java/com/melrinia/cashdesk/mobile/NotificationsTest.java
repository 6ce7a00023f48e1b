/*
 * Opens the notification list from the sale screen's drawer, where the entry's title carries the
 * unread count, then reads the first notification and goes back. The test checks four things
 * afterwards: the count fell by one, the read row's icon is dimmed, the other row's is not, and a
 * read record exists for notification 1 and user "1001".
 */
package com.melrinia.cashdesk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.database2.ReadNotificationTable;

import com.google.android.material.navigation.NavigationView;
import com.melrinia.cashdesk.mobile.views.NotificationViewActivity;
import com.melrinia.cashdesk.mobile.views.NotificationsListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resources.R;

/**
 * The server's notifications are listed with the number of unread ones next to the drawer entry;
 * reading one shows its text, marks it read for this user and lowers that number.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public final ScreenDriver screens = new ScreenDriver();

    /**
     * The unread count is part of the menu item's title, so callers compare the whole title, for
     * example "Уведомления (2)".
     */
    private CharSequence drawerEntry() {
        NavigationView drawer = (NavigationView) screens.current().findViewById(R.id.navigationView);
        return drawer.getMenu().findItem(R.id.navNotifications).getTitle();
    }

    /**
     * The page of the pager that is on screen (its neighbours are laid out beside it).
     */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager scrolls to its current page, so only that page's left edge equals scrollX.
            // For example, with pages 480 wide and the second page current, scrollX is 480 and the
            // child whose left is 480 is returned.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page on screen");
    }

    @Test
    public void readingNotificationMarksItReadAndBadgeFalls() throws Exception {
        screens.openSale();
        NavigationView drawer = (NavigationView) screens.current().findViewById(R.id.navigationView);
        drawer.getMenu().performIdentifierAction(R.id.navNotifications, 0);
        screens.screen(NotificationsListActivity.class);
        screens.text("Плановые работы");
        screens.until("the unread count", () -> "Уведомления (2)".contentEquals(drawerEntry()));

        RecyclerView list = (RecyclerView) screens.view(R.id.recyclerView);
        // Position 0 must be the notification titled "Новые тарифы", as the viewer checks below.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        screens.screen(NotificationViewActivity.class);
        screens.text("Новые тарифы");
        WebView page = (WebView) shownPage((ViewPager) screens.view(R.id.viewPager)).findViewById(R.id.webView);
        // The body is loaded as data with a base URL, so the shadow's record of that call holds
        // the exact HTML and its encoding.
        assertEquals("<p>С понедельника проезд стоит 45 рублей.</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals("UTF-8", shadowOf(page).getLastLoadDataWithBaseURL().encoding);

        screens.current().onBackPressed();
        screens.screen(NotificationsListActivity.class);
        screens.until("the unread count to fall", () -> "Уведомления (1)".contentEquals(drawerEntry()));
        RecyclerView shown = (RecyclerView) screens.view(R.id.recyclerView);
        // After reading, the first row's icon must be faded below full opacity, while the second
        // row's icon stays at exactly 1.
        assertTrue(shown.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).getAlpha() < 1f);
        assertEquals(1f, shown.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.icon).getAlpha(), 0f);
        assertNotNull(new ReadNotificationTable().findNotification(1, "1001"));
    }
}
