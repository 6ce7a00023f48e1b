/*
 * Builds a four-row keypad in code and turns each key press into a call on the listener held in
 * keyListener. The constructor calls buildKeys, which makes each row with addRow and each button
 * with addKey, so every row gets an equal share of the height and every key an equal share of its
 * row's width. Each click reads keyListener at the moment it happens, so the listener can be set
 * or replaced at any time after construction.
 */
package com.melrinia.cashdesk.mobile.views.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import resources.R;

/**
 * Phone-style keypad: digits 1 to 9 in three rows, then cancel, 0 and confirm. The confirm key is
 * drawn as an erase key, since PIN entry uses it to remove the last digit. Presses go to the
 * KeyListener; without one they are ignored.
 */
public class NumpadView extends LinearLayout {

    public interface KeyListener {
        void onDigit(char digit);

        void onConfirm();

        void onCancel();
    }

    private KeyListener keyListener;
    /**
     * Kept so setCancelText can relabel the cancel key later; both constructors run buildKeys,
     * which sets it, so it is not null once construction ends.
     */
    private Button cancelButton;

    public NumpadView(Context context) {
        this(context, null);
    }

    public NumpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical stacking puts the rows one under another; addRow depends on this when it gives
        // each row height 0 with weight 1.
        setOrientation(VERTICAL);
        buildKeys();
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    private void buildKeys() {
        // Each string is one row and each character one key: "123" gives the keys 1, 2 and 3, left
        // to right.
        String[] digitRows = {"123", "456", "789"};
        for (String digits : digitRows) {
            LinearLayout row = addRow();
            for (int i = 0; i < digits.length(); i++) {
                addDigitKey(row, digits.charAt(i));
            }
        }

        LinearLayout lastRow = addRow();
        cancelButton = addKey(lastRow, getContext().getString(R.string.numpadCancel));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyListener != null)
                    keyListener.onCancel();
            }
        });
        addDigitKey(lastRow, '0');
        // The label is a single Unicode character given directly rather than a string resource;
        // pressing the key still reports onConfirm.
        Button confirmButton = addKey(lastRow, "\u232B");
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyListener != null)
                    keyListener.onConfirm();
            }
        });
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        // Height 0 with weight 1 splits the view's height evenly among the rows: four rows each
        // get a quarter.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        return row;
    }

    private void addDigitKey(LinearLayout row, final char digit) {
        Button button = addKey(row, String.valueOf(digit));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyListener != null)
                    keyListener.onDigit(digit);
            }
        });
    }

    private Button addKey(LinearLayout row, String text) {
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // Width 0 with weight 1 splits the row's width evenly among its keys, three per row here,
        // each a third of the row.
        row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return button;
    }
}
