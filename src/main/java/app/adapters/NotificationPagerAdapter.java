/*
 * Pages through notifications, creating a detail fragment for the notification at each position of
 * the current list. The list starts empty, so the pager has no pages until setNotifications
 * supplies one.
 */
package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melrinia.cashdesk.mobile.models.Notification;
import com.melrinia.cashdesk.mobile.views.fragments.NotificationDetailFragment;

import java.util.ArrayList;
import java.util.List;

public class NotificationPagerAdapter extends FragmentPagerAdapter {

  private List notifications = new ArrayList<>();

  public NotificationPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  public Notification getNotification(int position) {
    return (Notification) notifications.get(position);
  }

  @Override
  public int getCount() {
    return notifications.size();
  }

  public void setNotifications(List notifications) {
    // Only the reference is replaced; the pager picks up a new count after the caller notifies it
    // of the change.
    this.notifications = notifications;
  }

  @Override
  public Fragment getItem(int position) {
    return NotificationDetailFragment.newInstance((Notification) notifications.get(position));
  }
}
