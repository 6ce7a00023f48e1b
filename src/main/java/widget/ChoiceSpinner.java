package widget;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import adapter.DefaultLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Single-choice picker on a TextInputLayout. The layout's EditText shows the label of the selected
 * item and takes no typing; a click opens a dialog listing every item. Only a choice made in that
 * dialog reaches the selection listener, selecting from code does not notify it.
 */
public class ChoiceSpinner<T> {

    /**
     * Gives the text shown for an item, in the field and in the dialog list.
     */
    public interface LabelProvider<T> {
        String format(T item);
    }

    /**
     * Called with the item the user picked in the dialog. Lambdas are passed as this type.
     */
    public interface SelectionCallback<T> {
        void onSelected(T item);
    }

    /**
     * For anonymous listeners: override any one of the three methods. The defaults pass the call
     * along onSelected, onItemSelected, onSelectionChanged, so the overridden one is reached once.
     */
    public interface SelectionListener<T> extends SelectionCallback<T> {

        @Override
        default void onSelected(T item) {
            onItemSelected(item);
        }

        default void onItemSelected(T item) {
            onSelectionChanged(item);
        }

        default void onSelectionChanged(T item) {
        }
    }

    private final TextInputLayout layout;
    private final EditText editText;
    private final LabelProvider<? super T> labelProvider;
    private final List<T> items = new ArrayList<>();
    private T selected;
    private SelectionCallback<? super T> listener;

    public ChoiceSpinner(T[] items, TextInputLayout layout) {
        this(Arrays.asList(items), layout);
    }

    public ChoiceSpinner(List<T> items, TextInputLayout layout) {
        this(items, layout, new DefaultLabelProvider<T>());
    }

    public ChoiceSpinner(T[] items, TextInputLayout layout, LabelProvider<? super T> labelProvider) {
        this(Arrays.asList(items), layout, labelProvider);
    }

    /**
     * The layout must contain an EditText. The items are copied, so later changes to the passed
     * list are not seen; use setItems instead.
     */
    public ChoiceSpinner(List<T> items, TextInputLayout layout, LabelProvider<? super T> labelProvider) {
        this.layout = layout;
        this.editText = layout.getEditText();
        this.labelProvider = labelProvider;
        this.items.addAll(items);

        // The field only displays the choice: no key listener (which also sets the input type to
        // none, so no soft keyboard) and no focus, so the first tap already opens the dialog.
        editText.setKeyListener(null);
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChoiceDialog();
            }
        });
    }

    private void showChoiceDialog() {
        if (items.isEmpty()) return;

        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = labelOf(items.get(i));
        }

        // The field's hint serves as the dialog title; -1 leaves no row checked when the
        // selection is not in the list.
        new AlertDialog.Builder(layout.getContext())
                .setTitle(layout.getHint())
                .setSingleChoiceItems(labels, items.indexOf(selected),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                T item = items.get(which);
                                setSelected(item);
                                if (listener != null) listener.onSelected(item);
                            }
                        })
                .show();
    }

    private String labelOf(T item) {
        if (item == null) return "";
        String label = labelProvider.format(item);
        return label != null ? label : "";
    }

    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Replaces the offered items. The selection is kept when the new items contain it, otherwise
     * it is cleared.
     */
    public void setItems(List<? extends T> items) {
        this.items.clear();
        this.items.addAll(items);
        if (selected != null && !this.items.contains(selected)) setSelected(null);
    }

    public T getSelected() {
        return selected;
    }

    /**
     * The item need not be among the items, e.g. a saved device that is not paired any more; its
     * label is shown all the same. Null clears the field. The listener is not called.
     */
    public void setSelected(T item) {
        selected = item;
        editText.setText(labelOf(item));
    }

    public T getSelectedItem() {
        return getSelected();
    }

    public void setSelectedItem(T item) {
        setSelected(item);
    }

    public T getSelectedValue() {
        return getSelected();
    }

    public void select(T item) {
        setSelected(item);
    }

    public void setSelectionListener(SelectionCallback<? super T> listener) {
        this.listener = listener;
    }

    public void setOnSelectedListener(SelectionCallback<? super T> listener) {
        setSelectionListener(listener);
    }

    public void setOnItemSelectedListener(SelectionCallback<? super T> listener) {
        setSelectionListener(listener);
    }
}
