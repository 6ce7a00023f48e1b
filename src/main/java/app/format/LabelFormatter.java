package app.format;

import android.content.Context;

import com.melrinia.cashdesk.mobile.models.GaltatraSettings;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.DataphoneSettings;

import model.Described;

import widget.ChoiceSpinner;

/**
 * Labels choice items whose description is a string resource id, such as the Galtatra and
 * dataphone transport types, by resolving that id. Described items use their text, anything else
 * its string form.
 */
public class LabelFormatter implements ChoiceSpinner.LabelProvider<Object> {

    private final Context context;

    public LabelFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String format(Object item) {
        if (item instanceof GaltatraSettings.ConnectionType) {
            return context.getString(((GaltatraSettings.ConnectionType) item).getDescription());
        }
        if (item instanceof DataphoneSettings.ConnectionType) {
            return context.getString(((DataphoneSettings.ConnectionType) item).getDescription());
        }
        if (item instanceof Described) {
            return ((Described) item).getDescription();
        }
        return String.valueOf(item);
    }
}
