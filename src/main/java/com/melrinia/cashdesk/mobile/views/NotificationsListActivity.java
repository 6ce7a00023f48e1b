/*
 * Lists notifications on a screen with a navigation drawer and reloads them on every resume. When
 * the list is empty, an empty view replaces it, and each load refreshes the drawer badge with the
 * unread count. Tapping an item opens NotificationViewActivity for that notification's id.
 */
package com.melrinia.cashdesk.mobile.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapters.NotificationsAdapter;

import com.melrinia.cashdesk.mobile.models.Notification;

import databinding.NotificationsListBinding;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import resources.R;
import app.task.NotificationsLoadTask;

public class NotificationsListActivity extends AbstractActivityWithDrawer {

    private NotificationsListBinding binding;
    private NotificationsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.inflate_notifications_list, (ViewGroup) findViewById(R.id.fragment_container), true);

        Toolbar toolbar = setupToolbar(getString(R.string.notificationsTitle));
        setupDrawer(toolbar, null);
        setupRecyclerView();
    }

    @Override
    protected NavigationItem getNavigationItem() {
        // Marks the notifications entry as this screen's item in the drawer.
        return NavigationItem.NOTIFICATIONS;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means read marks set in NotificationViewActivity are shown on
        // return.
        new NotificationsLoadTask().execute();
    }

    /**
     * This subscriber is not sticky, so it only receives lists posted while it is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationsLoaded(List<Notification> notifications) {
        // Any sticky copy of the list is cleared so it is not replayed to a later sticky
        // subscriber.
        EventBus.getDefault().removeStickyEvent(notifications);

        adapter.setItems(notifications);
        // An empty list hides the recycler and shows the empty view, and a non-empty list does the
        // reverse.
        if(notifications.isEmpty()) {
            binding.recyclerView.setVisibility(View.GONE);
            binding.emptyView.setVisibility(View.VISIBLE);
        }
        else {
            binding.recyclerView.setVisibility(View.VISIBLE);
            binding.emptyView.setVisibility(View.GONE);
        }

        // Counts unread items for the badge. Three notifications with one read give a badge of 2.
        int unreadAmount = 0;

        for(int i = 0; i < notifications.size(); i++)
            if(!notifications.get(i).isRead())
                unreadAmount++;

        updateNotificationsBadge(unreadAmount);
    }

    private void setupRecyclerView() {
        adapter = new NotificationsAdapter();
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        binding.recyclerView.addItemDecoration(divider);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new NotificationsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Notification notification) {
                // Passes the notification's id. The view activity closes itself if that id is
                // missing from the list it loads.
                startActivity(NotificationViewActivity.createIntent(NotificationsListActivity.this, notification.getId()));
            }
        });
    }
}
