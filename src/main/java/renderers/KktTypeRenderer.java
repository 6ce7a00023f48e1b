/*
 * Gives a choice widget the label of each KKT type by resolving the type's name resource through
 * the context passed in.
 */
package renderers;

import android.content.Context;

import com.melrinia.cashdesk.mobile.kkt.bean.KktType;

import widget.ChoiceSpinner;

/**
 * Labels KKT types by their display name.
 */
public class KktTypeRenderer implements ChoiceSpinner.LabelProvider<KktType> {

    private final Context context;

    public KktTypeRenderer(Context context) {
        this.context = context;
    }

    @Override
    public String format(KktType item) {
        return context.getString(item.getNameResId());
    }
}
