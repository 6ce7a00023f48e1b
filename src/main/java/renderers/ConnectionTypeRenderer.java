package renderers;

import android.util.Pair;

import widget.ChoiceSpinner;

/**
 * Labels an OFD connection type entry, a pair of the type and its label, by the label.
 */
public class ConnectionTypeRenderer implements ChoiceSpinner.LabelProvider<Pair<?, String>> {

    @Override
    public String format(Pair<?, String> item) {
        return item.second;
    }
}
