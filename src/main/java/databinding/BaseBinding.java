/*
 * Holds the three views of the item_push row as final fields that a subclass fills once, in its
 * constructor. ItemPushBinding passes them in from slots 3, 2 and 1 of its bindings array.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Views of the item_push row: an icon with a title and a subtitle line.
 */
public abstract class BaseBinding extends ViewDataBinding {
    public final ImageView icon;
    public final TextView subtitleText;
    public final TextView titleText;

    /**
     * localFieldCount goes straight to ViewDataBinding, and ItemPushBinding passes 0.
     */
    protected BaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            ImageView icon, TextView subtitleText, TextView titleText) {
        super(bindingComponent, root, localFieldCount);
        this.icon = icon;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
    }
}
