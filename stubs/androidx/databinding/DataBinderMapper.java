// Stands in for the androidx data-binding runtime (androidx.databinding:databinding-runtime),
// which no Maven registry serves. Only the members this app calls are present.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Maps a layout id, or a root view tag, to the binding class generated for that layout.
 */
public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId);

    /**
     * Layout id for a root tag such as "layout/item_push_0", or 0 when the tag is unknown.
     */
    public abstract int getLayoutId(String tag);

    public abstract String convertBrIdToString(int id);

    /**
     * Mappers of the libraries this module depends on; they are asked when this one knows nothing.
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
