package app.format;

import widget.ChoiceSpinner;

/**
 * Formats any choice item for display; the ChoiceSpinner label provider for untyped spinners.
 */
public interface ItemFormatter extends ChoiceSpinner.LabelProvider<Object> {
}
