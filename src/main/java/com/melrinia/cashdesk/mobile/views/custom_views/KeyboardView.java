/*
 * A FrameLayout holding an on-screen number pad that types a money amount into an EditText. bind
 * wraps the field and an optional digit limit in a KeyboardInputHandler, then setupButtons finds
 * each key and wires it: the digit keys and the 00 key call appendDigits, and the comma key calls
 * finishInput. appendDigits checks the length limits, reformats the whole amount through
 * MoneyFormat and adds a space and the ruble sign after it. The key fields are null until bind has
 * run, so the getters return null before that.
 */
package com.melrinia.cashdesk.mobile.views.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.math.BigDecimal;

import app.util.CommonUtils;
import app.util.MoneyFormat;

public class KeyboardView extends FrameLayout {
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    private Button button8;
    private Button button9;
    private Button button0;
    private Button button00;
    private Button buttonComma;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * maxDigitsAfterDecimal becomes the handler's maxDigits, which the handler uses as the limit
     * on digits before the comma; null turns the length checks off.
     */
    public void bind(EditText editText, Integer maxDigitsAfterDecimal) {
        KeyboardActions handler = new KeyboardInputHandler(editText, maxDigitsAfterDecimal);
        setupButtons(handler);
    }

    /**
     * Returns null until bind has looked this key up.
     */
    public Button getButton0() {
        return button0;
    }

    public Button getButton00() {
        return button00;
    }

    public Button getButton1() {
        return button1;
    }

    public Button getButton2() {
        return button2;
    }

    public Button getButton3() {
        return button3;
    }

    public Button getButton4() {
        return button4;
    }

    public Button getButton5() {
        return button5;
    }

    public Button getButton6() {
        return button6;
    }

    public Button getButton7() {
        return button7;
    }

    public Button getButton8() {
        return button8;
    }

    public Button getButton9() {
        return button9;
    }

    public Button getButtonComma() {
        return buttonComma;
    }

    /**
     * The two actions the pad triggers; the keys call only these and never touch the EditText
     * themselves.
     */
    private interface KeyboardActions {
        void appendDigits(String button);

        void finishInput();
    }

    /**
     * Holds the target field and the optional digit limit and keeps no other state, so every check
     * is recomputed from the field's current text.
     */
    private static class KeyboardInputHandler implements KeyboardActions {
        private EditText editText;
        private Integer maxDigits;

        KeyboardInputHandler(EditText editText, Integer maxDigits) {
            this.editText = editText;
            this.maxDigits = maxDigits;
        }

        @Override
        public void appendDigits(String digits) {
            // stripAmountSpaces runs before any counting, so the limits below count only the
            // characters left after spaces are removed.
            String currentText = MoneyFormat.stripAmountSpaces(editText.getText().toString());

            //Do not append anything if maximum length is reached
            if (maxDigits != null) {
                // With a comma present, maxDigits + 3 is the full length: the whole part, the
                // comma and two decimals. Example: maxDigits 6 stops input at 9 characters, such
                // as 123456,78.
                if (currentText.contains(",")) {
                    if (currentText.length() == maxDigits + 3)
                        return;
                } else {
                    // Without a comma the new digits must still fit: with maxDigits 6 and 12345
                    // typed, pressing 6 gives 6 characters and is accepted, while pressing 00
                    // would give 7 and is ignored, adding neither zero.
                    if (currentText.length() + digits.length() > maxDigits)
                        return;
                }
            }

            //Do not append more than 2 digits after comma
            if (currentText.contains(",") && currentText.indexOf(",") == currentText.length() - 3)
                return;

            // By this point a comma three characters from the end, as in 12,34, has already
            // stopped input. The raw field text with the new digits appended goes through
            // MoneyFormat.parseAmount into a BigDecimal and back through formatAmount, replacing
            // the whole field text.
            editText.setText(MoneyFormat.formatAmount(
                    new BigDecimal(MoneyFormat.parseAmount(editText.getText().toString() + digits))));
            // The space and ruble sign are appended after formatting, so they follow the amount
            // rather than being parsed with it on this press.
            editText.getText().append(" ").append("\u20bd");
        }

        /**
         * Bound to the comma key: instead of inserting a bare comma, it reformats the whole number
         * and appends a comma, a space and the ruble sign in one step.
         */
        @Override
        public void finishInput() {
            String currentText = MoneyFormat.stripAmountSpaces(editText.getText().toString());

            //Do nothing if maximum length is reached
            if (maxDigits != null && currentText.length() == maxDigits + 3)
                return;

            //Do not finish input if text is blank or already contains ','
            if (CommonUtils.isBlank(currentText) || currentText.contains(","))
                return;

            // new BigDecimal throws NumberFormatException when the stripped text is not a plain
            // decimal number. Example: 1500 becomes the formatAmount form of 1500 followed by a
            // comma, a space and the ruble sign.
            currentText = MoneyFormat.formatAmount(new BigDecimal(currentText))
                    + ", \u20bd";
            editText.setText(currentText);
        }
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this view, so setupButtons can find the keys through findViewById.
        inflater.inflate(LayoutIds.viewKeyboard, this, true);
    }

    /**
     * Finds each key and binds its click to the matching action; each call replaces the previous
     * listeners, so only the most recently bound field receives input.
     */
    private void setupButtons(final KeyboardActions actions) {
        button1 = findViewById(ViewIds.keyboardButton1);
        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("1");
            }
        });

        button2 = findViewById(ViewIds.keyboardButton2);
        button2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("2");
            }
        });

        button3 = findViewById(ViewIds.keyboardButton3);
        button3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("3");
            }
        });

        button4 = findViewById(ViewIds.keyboardButton4);
        button4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("4");
            }
        });

        button5 = findViewById(ViewIds.keyboardButton5);
        button5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("5");
            }
        });

        button6 = findViewById(ViewIds.keyboardButton6);
        button6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("6");
            }
        });

        button7 = findViewById(ViewIds.keyboardButton7);
        button7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("7");
            }
        });

        button8 = findViewById(ViewIds.keyboardButton8);
        button8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("8");
            }
        });

        button9 = findViewById(ViewIds.keyboardButton9);
        button9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("9");
            }
        });

        button0 = findViewById(ViewIds.keyboardButton0);
        button0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.appendDigits("0");
            }
        });

        // The comma key appends no text itself; finishInput adds the comma with its suffix only
        // when the field holds a non-blank number without a comma.
        buttonComma = findViewById(ViewIds.keyboardButtonComma);
        buttonComma.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.finishInput();
            }
        });

        button00 = findViewById(ViewIds.keyboardButton00);
        button00.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 00 key appends both zeros in one call, so the length check counts them as
                // two characters and rejects the press if only one would fit.
                actions.appendDigits("00");
            }
        });
    }
}
