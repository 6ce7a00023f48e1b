package formatting;

import widget.ChoiceSpinner;

/**
 * Formats a choice item for display; the ChoiceSpinner label provider under the name the MSPOS
 * screens use.
 */
public interface ChoiceFormatter<T> extends ChoiceSpinner.LabelProvider<T> {
}
