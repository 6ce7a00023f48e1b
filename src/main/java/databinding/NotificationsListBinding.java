package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of the notifications list: the list itself and the text shown when it is empty.
 */
public abstract class NotificationsListBinding extends ViewDataBinding {
    public final TextView emptyView;
    public final RecyclerView recyclerView;

    protected NotificationsListBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            TextView emptyView, RecyclerView recyclerView) {
        super(bindingComponent, root, localFieldCount);
        this.emptyView = emptyView;
        this.recyclerView = recyclerView;
    }
}
