package arrayadapters;

import android.content.Context;

import com.melrinia.cashdesk.mobile.models.CardPaySystemType;

import widget.ChoiceSpinner;

/**
 * Labels card pay system types by their display name in the type chooser. The names are fixed
 * in CardPaySystemType, so the context is only kept for the chooser that owns this provider.
 */
public class PaySystemArrayAdapter implements ChoiceSpinner.LabelProvider<CardPaySystemType> {

    private final Context context;

    public PaySystemArrayAdapter(Context context) {
        this.context = context;
    }

    @Override
    public String format(CardPaySystemType item) {
        return item.name;
    }
}
