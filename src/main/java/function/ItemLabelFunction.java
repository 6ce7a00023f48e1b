package function;

import widget.ChoiceSpinner;

/**
 * Gives the label of a choice item; usable wherever a ChoiceSpinner takes a label provider.
 */
public interface ItemLabelFunction<T> extends ChoiceSpinner.LabelProvider<T> {

    String label(T item);

    @Override
    default String format(T item) {
        return label(item);
    }
}
