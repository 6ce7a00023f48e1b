/*
 * Four-digit PIN entry on a numpad. In INPUT_CODE mode the PIN goes to the host as soon as four
 * digits are typed. In CREATE_CODE mode the digits must be typed again in a second row: a match is
 * reported, while a mismatch shows an error and starts over. pinInput holds the two strings and
 * pinDots the matching rows of four indicators, so every change to one is mirrored in the other.
 * Title, mode, back flag and cancel label come from the newInstance arguments and, together with
 * the typed digits, are restored from saved state.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.util.AndroidUtils;

import com.melrinia.cashdesk.mobile.views.layout.NumpadView;

public class PinFragment extends BaseInputFragment {
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_MODE = "KEY_MODE";
    private static final String KEY_PIN_INPUT = "KEY_PIN_INPUT";
    private static final String KEY_CUSTOM_ACTION_TITLE = "KEY_CUSTOM_ACTION_TITLE";
    private static final String KEY_BACK_ENABLED = "KEY_BACK_ENABLED";

    public enum Mode {
        CREATE_CODE(1), INPUT_CODE(2);
        int code;

        Mode(int code) {
            this.code = code;
        }

        /**
         * Returns null for a code that no constant has.
         */
        static Mode fromCode(int code) {

            for (Mode mode : Mode.values()) {
                if (mode.code == code)
                    return mode;
            }

            return null;
        }
    }
    /**
     * Index 0 is the first entry and index 1 the confirmation. Each holds at most four digits.
     */
    private String[] pinInput = new String[2];

    private Mode mode;
    private TextView promptView, errorView;
    private View confirmRow;
    /**
     * Row 0 shows the first entry and row 1 the confirmation. Dot j is selected once digit j has
     * been typed.
     */
    private ImageView[][] pinDots = new ImageView[2][4];
    private String title, customActionTitle;
    private boolean backEnabled;

    /**
     * Also hides any error, so the prompt and the error text never show together.
     */
    private void showPromptView() {
        promptView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        updatePrompt();
    }

    public static PinFragment newInstance(Mode mode, String title,
            String customActionTitle, boolean backEnabled){
        PinFragment pinFrag = new PinFragment();
        Bundle args = new Bundle();

        args.putString(KEY_TITLE, title);
        args.putString(KEY_CUSTOM_ACTION_TITLE, customActionTitle);
        args.putInt(KEY_MODE, mode.code);
        args.putBoolean(KEY_BACK_ENABLED, backEnabled);
        pinFrag.setArguments(args);

        return pinFrag;
    }

    private void resetPin() {
        showPromptView();
        // Both entries become empty strings, which the key listener relies on. onCreate leaves
        // pinInput null when only the newInstance arguments are present.
        pinInput = new String[] {"", ""};
        // INVISIBLE keeps the row's space, so the layout does not shift when confirmation starts.
        confirmRow.setVisibility(View.INVISIBLE);

        for(int i=0; i<2; i++) {
            for(int j=0; j<4; j++) {
                pinDots[i][j].setSelected(false);
            }
        }
    }

    private void updatePrompt() {
        promptView.setText(getString(mode == Mode.CREATE_CODE ? R.string.create_code_prompt : R.string.enter_code_prompt));
    }

    public interface PinCallback {
        void onPinEntered(String pin);
        void onPinCancel();
    }

    public void showError(String errorText) {
        // resetPin shows the prompt, so it is hidden again here to leave only the error visible.
        resetPin();
        promptView.setVisibility(View.GONE);
        errorView.setText(errorText);
        errorView.setVisibility(View.VISIBLE);
        AndroidUtils.vibrate(getActivity());
    }
    @Override
    protected String getTitle() {
        return title;
    }
    @Override
    protected boolean isHomeAsUpEnabled() {
        return backEnabled;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore, the saved state supplies every value including the typed digits. The
        // arguments carry no KEY_PIN_INPUT.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

        title = args.getString(KEY_TITLE);
        mode = Mode.fromCode(args.getInt(KEY_MODE));
        pinInput = args.getStringArray(KEY_PIN_INPUT);
        customActionTitle = args.getString(KEY_CUSTOM_ACTION_TITLE);
        backEnabled = args.getBoolean(KEY_BACK_ENABLED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_pin_input, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, title);
        outState.putInt(KEY_MODE, mode.code);
        outState.putStringArray(KEY_PIN_INPUT, pinInput);
        outState.putString(KEY_CUSTOM_ACTION_TITLE, customActionTitle);
        outState.putBoolean(KEY_BACK_ENABLED, backEnabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        promptView = (TextView)view.findViewById(R.id.prompt_text);
        errorView = (TextView)view.findViewById(R.id.error_text);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // The toolbar is hidden only when there is neither a back button nor a title to show.
        if(!backEnabled && title == null)
            toolbar.setVisibility(View.GONE);

        pinDots[0][0] = view.findViewById(R.id.pin_row).findViewById(R.id.pin_dot_1);
        pinDots[0][1] = view.findViewById(R.id.pin_row).findViewById(R.id.pin_dot_2);
        pinDots[0][2] = view.findViewById(R.id.pin_row).findViewById(R.id.pin_dot_3);
        pinDots[0][3] = view.findViewById(R.id.pin_row).findViewById(R.id.pin_dot_4);

        pinDots[1][0] = view.findViewById(R.id.confirm_row).findViewById(R.id.pin_dot_1);
        pinDots[1][1] = view.findViewById(R.id.confirm_row).findViewById(R.id.pin_dot_2);
        pinDots[1][2] = view.findViewById(R.id.confirm_row).findViewById(R.id.pin_dot_3);
        pinDots[1][3] = view.findViewById(R.id.confirm_row).findViewById(R.id.pin_dot_4);

        confirmRow = view.findViewById(R.id.confirm_row);

        // A fresh start clears both entries. On restore, the dots and the confirmation row are
        // rebuilt from the saved digits.
        if(savedInstanceState == null)
            resetPin();
        else if(pinInput != null) {

            // The confirmation row is made visible here only when the confirmation entry holds at
            // least one digit.
            if(pinInput[1].length() > 0) {
                confirmRow.setVisibility(View.VISIBLE);
            }

            for(int i=0; i<pinInput.length; i++) {
                for (int j = 0; j < pinInput[i].length(); j++) {
                    pinDots[i][j].setSelected(true);
                }
            }
        }

        NumpadView numpad = (NumpadView)view.findViewById(R.id.numpad);

        // The cancel key keeps its default label unless a custom action title was given.
        if(customActionTitle != null)
            numpad.setCancelText(customActionTitle);

        numpad.setKeyListener(new NumpadView.KeyListener() {
            @Override
            public void onDigit(char digit) {


                String additionalDigit = Character.toString(digit);

                // The first digit typed after an error swaps the error text back to the prompt.
                if(pinInput[0].isEmpty())
                    showPromptView();

                // A digit taken by the first input is not passed on to the confirmation input
                if(pinInput[0].length() < 4) {
                    pinInput[0] += additionalDigit;
                    pinDots[0][pinInput[0].length()-1].setSelected(true);
                    additionalDigit = null;
                }

                if(pinInput[0].length() < 4)
                    return;

                // In INPUT_CODE mode the host receives the PIN once entry 0 has four digits, and
                // nothing is compared.
                if(mode == Mode.INPUT_CODE) {
                    ((PinCallback)callbackHost).onPinEntered(pinInput[0]);
                    return;
                }

                // Example in CREATE_CODE: the fourth digit fills entry 0, leaves additionalDigit
                // null and opens the confirmation row. The fifth digit finds entry 0 full, so it
                // keeps additionalDigit and goes to entry 1.
                if(additionalDigit == null) {
                    confirmRow.setVisibility(View.VISIBLE);
                    promptView.setText(getString(R.string.confirm_code_prompt));
                    return;
                }

                if(pinInput[1].length() < 4) {
                    pinInput[1] += additionalDigit;
                    pinDots[1][pinInput[1].length()-1].setSelected(true);
                }

                if(pinInput[1].length() < 4)
                    return;

                // After the eighth digit the two entries are compared. A mismatch resets both
                // through showError.
                if(pinInput[0].equals(pinInput[1]))
                    ((PinCallback)callbackHost).onPinEntered(pinInput[0]);
                else
                    showError(getString(R.string.code_mismatch));
            }

            @Override
            public void onConfirm() {

                // This key removes the last digit rather than confirming. With nothing typed it
                // does nothing.
                if(pinInput[0].isEmpty())
                    return;

                // The confirmation entry is trimmed while it has digits, otherwise the first
                // entry. For example, "1234" and "12" become "1234" and "1", clearing dot [1][1].
                int inputIdx = pinInput[1].isEmpty() ? 0 : 1;
                pinInput[inputIdx] = pinInput[inputIdx].substring(0, pinInput[inputIdx].length() - 1);
                pinDots[inputIdx][pinInput[inputIdx].length()].setSelected(false);

                // Only edits to the first entry restore its prompt text.
                if(inputIdx == 0)
                    updatePrompt();
            }

            @Override
            public void onCancel() {
                // With a custom label the key means cancel and goes to the host. Otherwise it
                // clears what was typed.
                if(customActionTitle != null)
                    ((PinCallback)callbackHost).onPinCancel();
                else
                    resetPin();
            }
        });
    }
}
