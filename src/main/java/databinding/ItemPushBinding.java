/*
 * Binds a list row whose root is a LinearLayout holding a title text, a subtitle text and an icon.
 * The constructor maps the row's views into a four-slot array, hands slots 3, 2 and 1 to the base
 * class, and keeps slot 0 as the root. No variables are stored: setVariable accepts any value
 * without keeping it, and a rebind only clears the dirty flag, so the text and image are set
 * elsewhere.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.ViewIds;

public class ItemPushBinding extends BaseBinding {
    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Maps each child view id to its slot in the array filled by mapBindings; the root is read
     * from slot 0 in the constructor.
     */
    private static final SparseIntArray viewIdToIndex = new SparseIntArray();
    private final LinearLayout root;
    private long dirtyFlags;

    private ItemPushBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 3, 2 and 1 match the icon, subtitle and title entries in the static block, so the
        // casts depend on those views having these types.
        super(bindingComponent, root, 0, (ImageView) bindings[3], (TextView) bindings[2], (TextView) bindings[1]);
        this.dirtyFlags = -1;
        this.root = (LinearLayout) bindings[0];
        // Clears the root's plain tag once the views are mapped, before setRootTag attaches this
        // binding to it.
        this.root.setTag(null);
        setRootTag(root);
        // Sets the flag to 1 and requests a rebind, so the first executeBindings runs and clears
        // it.
        invalidateAll();
    }

    public ItemPushBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includedLayouts, viewIdToIndex));
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero flag, including the -1 set before invalidateAll runs, counts as a
            // pending rebind.
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }

    static {
        viewIdToIndex.put(ViewIds.titleText, 1);
        viewIdToIndex.put(ViewIds.subtitleText, 2);
        viewIdToIndex.put(ViewIds.icon, 3);
    }
}
