package adapters;

import adapter.DefaultLabelProvider;

/**
 * Default labels for spinner items: the description of a Described item, otherwise its string
 * form.
 */
public class DefaultSpinnerAdapter<T> extends DefaultLabelProvider<T> {
}
