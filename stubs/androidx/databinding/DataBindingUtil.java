// Stands in for the androidx data-binding runtime (androidx.databinding:databinding-runtime),
// which no Maven registry serves. Only the members this app calls are present.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates a layout and hands the root to the app's mapper, which builds the binding generated
 * for that layout. Layouts the mapper does not know give a null binding.
 */
public class DataBindingUtil {

    /**
     * The app's mapper followed by the mappers it depends on, asked in that order.
     */
    private static List<DataBinderMapper> mappers;

    private DataBindingUtil() {
    }

    private static synchronized List<DataBinderMapper> getMappers() {
        if (mappers == null) {
            mappers = new ArrayList<>();
            addMapper(new com.melrinia.cashdesk.mobile.DataBinderMapperImpl());
        }
        return mappers;
    }

    private static void addMapper(DataBinderMapper mapper) {
        for (DataBinderMapper known : mappers) {
            if (known.getClass() == mapper.getClass()) {
                return;
            }
        }
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            addMapper(dependency);
        }
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        boolean useChildren = parent != null && attachToParent;
        int startChildren = useChildren ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChildren) {
            // Attached, inflate returns the parent; the layout's root is the first added child.
            view = parent.getChildAt(startChildren);
        }
        return bind(null, view, layoutId);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bind(null, content.getChildAt(0), layoutId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        for (DataBinderMapper mapper : getMappers()) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, root, layoutId);
            if (binding != null) {
                return (T) binding;
            }
        }
        return null;
    }
}
