/*
 * A FrameLayout that inflates six fixed-amount buttons (100, 200, 500, 1000, 2000 and 5000) and,
 * once bound to an EditText, adds the pressed button's amount to the number in that field.
 * setEditText wraps the field in an EditTextAmountAdder and passes it to bindAmountButtons, which
 * looks up the buttons and wires each click to addAmount. The button fields stay null until that
 * binding, so setBackground and setEnabled must only be called after setEditText.
 */
package com.melrinia.cashdesk.mobile.views.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.math.BigDecimal;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.util.MoneyFormat;
import app.util.MoneyMath;

public class CashInputView extends FrameLayout {

    private Button button100;
    private Button button200;
    private Button button500;
    private Button button1000;
    private Button button2000;
    private Button button5000;

    /**
     * Receives the amount of a pressed button; the buttons know only this callback and not the
     * field it updates.
     */
    private interface AmountAdder {
        void addAmount(int value);
    }

    /**
     * Adds a button's amount to the value already typed in its EditText and writes the sum back.
     * Example: the field holds 150 and the 500 button is pressed, so the parsed 150 plus 500 gives
     * 650, which formatAmountTwoDecimals turns into the new field text.
     */
    private static class EditTextAmountAdder implements AmountAdder {
        private EditText editText;

        EditTextAmountAdder(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void addAmount(int value) {
            // With a range selected, the field is cleared first, so the amount replaces the
            // selected value instead of adding to it: a selected 150 plus 500 gives 500.
            if (editText.getSelectionEnd() - editText.getSelectionStart() > 0)
                editText.setText(null);

            String sum = editText.getText().toString();
            // An empty field counts as zero, so the first press enters just the button's amount.
            if (sum.isEmpty())
                sum = "0";
            if (sum.indexOf(',') == sum.length() - 1)
                editText.setText(sum.substring(0, sum.length() - 1));

            BigDecimal enteredValue = MoneyMath.parseOrZero(2, sum);
            BigDecimal newValue = MoneyMath.sumScaled2(enteredValue, MoneyMath.fromInt(value));
            editText.setText(MoneyFormat.formatAmountTwoDecimals(newValue));
            // Moves the cursor after the new text so that further typing continues at the end.
            editText.setSelection(editText.getText().length());
        }
    }

    public interface OnCashChangeListener {
    }

    /**
     * Inflates the button layout as a child of this view; the buttons are not looked up or wired
     * until setEditText runs.
     */
    public CashInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Applies the drawable to each amount button rather than to this container.
     */
    @Override
    public void setBackground(Drawable background) {
        button100.setBackground(background);
        button200.setBackground(background);
        button500.setBackground(background);
        button1000.setBackground(background);
        button2000.setBackground(background);
        button5000.setBackground(background);
    }

    public void setOnTextChangeListener(OnCashChangeListener listener) {
    }

    public void setEditText(EditText editText) {
        bindAmountButtons(new EditTextAmountAdder(editText));
    }

    /**
     * Enables or disables the six buttons; super is not called, so the container's own enabled
     * state does not change.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        button100.setEnabled(isEnabled);
        button200.setEnabled(isEnabled);
        button500.setEnabled(isEnabled);
        button1000.setEnabled(isEnabled);
        button2000.setEnabled(isEnabled);
        button5000.setEnabled(isEnabled);
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated layout becomes a child of this FrameLayout and
        // findViewById on this view can reach the buttons.
        inflater.inflate(LayoutIds.viewCashInput, this, true);
    }

    /**
     * Looks up each button and binds its click to the adder with that button's fixed amount;
     * another call replaces the listeners, so only the most recently passed field receives
     * amounts.
     */
    private void bindAmountButtons(final AmountAdder adder) {
        button100 = findViewById(ViewIds.cashButton100);
        button100.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adder.addAmount(100);
            }
        });

        button200 = findViewById(ViewIds.cashButton200);
        button200.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adder.addAmount(200);
            }
        });

        button500 = findViewById(ViewIds.cashButton500);
        button500.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adder.addAmount(500);
            }
        });

        button1000 = findViewById(ViewIds.cashButton1000);
        button1000.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adder.addAmount(1000);
            }
        });

        button2000 = findViewById(ViewIds.cashButton2000);
        button2000.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adder.addAmount(2000);
            }
        });

        button5000 = findViewById(ViewIds.cashButton5000);
        button5000.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adder.addAmount(5000);
            }
        });
    }

}
