package adapter;

import model.Described;

import widget.ChoiceSpinner;

/**
 * Labels an item by its description when it is Described, and by String.valueOf otherwise; null
 * gives an empty label.
 */
public class DefaultLabelProvider<T> implements ChoiceSpinner.LabelProvider<T> {

    @Override
    public String format(T item) {
        if (item == null) return "";
        if (item instanceof Described) return ((Described) item).getDescription();
        return String.valueOf(item);
    }
}
