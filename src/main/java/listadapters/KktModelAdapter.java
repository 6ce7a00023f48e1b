/*
 * Supplies the text a ChoiceSpinner shows for each Shtrih-M model, resolving the model's string
 * resource through the context kept from construction.
 */
package listadapters;

import android.content.Context;

import com.melrinia.cashdesk.mobile.kkt.bean.shtrih.ShtrihModel;

import widget.ChoiceSpinner;

/**
 * Labels Shtrih-M models by their display name.
 */
public class KktModelAdapter implements ChoiceSpinner.LabelProvider<ShtrihModel> {

    private final Context context;

    public KktModelAdapter(Context context) {
        this.context = context;
    }

    @Override
    public String format(ShtrihModel item) {
        // The resource is resolved on every call rather than cached.
        return context.getString(item.nameResId);
    }
}
