/*
 * Shows one notification, chosen by id, inside a pager of all loaded notifications, and marks each
 * displayed one as read for the current user. onCreate sets up the pager and starts
 * NotificationsLoadTask. The loaded list arrives on the main thread; the requested id is found
 * there, and its title, read mark and page are set. Swiping to another page updates the title and
 * read mark through the page listener. createIntent builds the intent that carries the id.
 */
package com.melrinia.cashdesk.mobile.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.viewpager.widget.ViewPager;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Notification;

import app.database2.ReadNotificationTable;

import databinding.NotificationViewBinding;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.adapters.NotificationPagerAdapter;
import resources.R;
import app.task.NotificationsLoadTask;
import ui.BaseActivity;

public class NotificationViewActivity extends BaseActivity {

    /**
     * Intent extra key, written by createIntent and read in onNotificationsLoaded.
     */
    private static String notificationIdKey = "KEY_NOTIFICATION_ID";

    private NotificationViewBinding binding;
    private NotificationPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.fragment_notification_view, (ViewGroup) findViewById(R.id.fragment_container), true);

        setupToolbarWithSubtitle("", null, true);

        // The adapter must exist before the load result arrives, because onNotificationsLoaded
        // fills it.
        setupPager();
        new NotificationsLoadTask().execute();
    }

    // Sticky: the load starts in onCreate, before onStart registers, so it may finish first.
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNotificationsLoaded(List<Notification> notifications) {
        // The sticky copy is removed so the same list is not delivered again on a later
        // registration.
        EventBus.getDefault().removeStickyEvent(notifications);

        // -1 marks an intent without the extra.
        int notificationToShow = getIntent().getIntExtra(notificationIdKey, -1);
        int position = -1;

        // Linear search for the first matching id. For ids [5, 9, 12], an extra of 9 gives
        // position 1, and an extra of 7 leaves -1.
        for(int i = 0; i < notifications.size(); i++) {
            if(notifications.get(i).getId() == notificationToShow) {
                position = i;
                break;
            }
        }

        // If there is no id, or the id is not in the list, the activity closes without showing
        // anything.
        if(notificationToShow == -1 || position == -1) {
            finish();
            return ;
        }

        // The first notification is marked read here because moving the pager to the page that is
        // already current, such as position 0, does not fire onPageSelected.
        new ReadNotificationTable().markAsRead(notifications.get(position).getId(), App.getInstance().getCurrentUser().getId());
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(notifications.get(position).getHeader());

        pagerAdapter.setNotifications(notifications);
        pagerAdapter.notifyDataSetChanged();
        binding.viewPager.setCurrentItem(position);
    }

    private void setupPager() {
        pagerAdapter = new NotificationPagerAdapter(getSupportFragmentManager());
        binding.viewPager.setAdapter(pagerAdapter);
        binding.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Both the title and the read mark are updated only when an action bar exists.
                if(getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(pagerAdapter.getNotification(position).getHeader());
                    new ReadNotificationTable().markAsRead(pagerAdapter.getNotification(position).getId(), App.getInstance().getCurrentUser().getId());
                }
            }
        });
    }

    public static Intent createIntent(Context context, Integer notificationId) {
        // The Integer is unboxed into an int extra, which onNotificationsLoaded reads back with
        // getIntExtra.
        return new Intent(context, NotificationViewActivity.class).putExtra(notificationIdKey, notificationId);
    }
}
