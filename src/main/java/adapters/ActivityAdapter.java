package adapters;

import android.app.Activity;

import adapter.DefaultLabelProvider;

import model.Described;

/**
 * Labels the choices of a screen's choice spinner by their description, as DefaultLabelProvider
 * does. The activity is taken for the screen that builds the spinner; the labels need nothing
 * from it.
 */
public class ActivityAdapter extends DefaultLabelProvider<Described> {

    public ActivityAdapter(Activity activity) {
        super();
    }
}
