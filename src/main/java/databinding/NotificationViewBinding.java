/*
 * Exposes the viewer's ViewPager as a final field set once at construction.
 * FragmentNotificationViewBinding supplies it from a findViewById lookup, so it is null if the
 * layout lacks that id.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

/**
 * Views of the notification viewer: one pager page per notification.
 */
public abstract class NotificationViewBinding extends ViewDataBinding {
    public final ViewPager viewPager;

    protected NotificationViewBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            ViewPager viewPager) {
        super(bindingComponent, root, localFieldCount);
        this.viewPager = viewPager;
    }
}
