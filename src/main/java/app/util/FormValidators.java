/*
 * Attaches TextInputLayout behaviours and runs field checks that put an error message on the
 * control and return true when the check fails, false when it passes. normalizeDecimalInput and
 * setTextOrDash instead rewrite the field's text.
 */
package app.util;

import android.text.Editable;
import android.widget.CheckBox;
import android.widget.TextView;

import app.filter.SimpleTextWatcher;

import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.math.BigDecimal;
import java.util.Locale;

public abstract class FormValidators {
    /**
     * An error set by a check stays shown until the next edit, which clears and hides it.
     */
    public static void clearErrorOnChange(TextInputLayout control) {
        control.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                control.setError(null);
                control.setErrorEnabled(false);
            }
        });
    }

    /**
     * setText inside afterTextChanged fires this watcher again, but that pass finds no newline and
     * stops, so it does not loop.
     */
    public static void stripNewlinesOnChange(TextInputLayout control) {
        control.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (control.getEditText().getText().toString().contains("\n")) {
                    control.getEditText().setText(s.toString().replaceAll("\n", ""));

                    //move cursor to end
                    control.getEditText().setSelection(control.getEditText().getText().length());
                }
            }
        });
    }

    /**
     * maxLength is unboxed, so it must not be null; text longer than it fails.
     */
    public static boolean checkMaxLength(TextInputLayout control, String errorMessage, Integer maxLength) {
        if (control.getEditText().getText().toString().length() > maxLength) {
            control.setError(errorMessage);
            return true;
        }

        return false;
    }

    public static boolean checkMinLength(TextInputLayout control, String errorMessage, Integer minLength) {
        if (control.getEditText().getText().toString().length() < minLength) {
            control.setError(errorMessage);
            return true;
        }

        return false;
    }

    /**
     * Lowercased in Locale.ROOT, then any character that is neither a Character.isDigit digit nor
     * an ASCII letter fails, e.g. Abc-1 fails on the hyphen, while digits from other scripts pass.
     */
    public static boolean checkInvalidCharacters(TextInputLayout control, String errorMessage) {
        char[] characters = control.getEditText().getText().toString().toLowerCase(Locale.ROOT).toCharArray();
        boolean hasInvalid = false;
        for (Character c: characters) {
            if (!Character.isDigit(c) && !"abcdefghijklmnopqrstuvwxyz".contains(c.toString())) {
                hasInvalid = true;
                break;
            }
        }

        if (hasInvalid) {
            control.setError(errorMessage);
        }

        return hasInvalid;
    }

    public static boolean checkStartsWith(TextInputLayout control, String errorMessage, String prefix) {
        if (!control.getEditText().getText().toString().startsWith(prefix)) {
            control.setError(errorMessage);
            return true;
        }

        return false;
    }

    /**
     * Only input starting with a plus is parsed, with no default region, so any other input stays
     * invalid. A parse error keeps it invalid, any other Throwable marks it valid, and the return
     * inside finally decides the result.
     */
    public static boolean checkPhoneNumber(TextInputLayout control, String errorMessage) {
        String input = control.getEditText().getText().toString();

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        boolean invalid = true;
        try {
            if (input.startsWith("+")) {
                invalid = !phoneUtil.isValidNumber(phoneUtil.parse(input, null));
            }
        } catch (NumberParseException e) {
            // an unparsable number stays invalid
        } catch (Throwable e) {
            invalid = false;
        } finally {
            if (invalid) {
                control.setError(errorMessage);
            }
            return invalid;
        }
    }

    /**
     * Bounds are inclusive; empty text, a decimal or surrounding spaces fail parseInt and so fail
     * the check.
     */
    public static boolean checkIntRange(TextInputLayout control, String errorMessage, int min, int max) {
        try {
            int num = Integer.parseInt(control.getEditText().getText().toString());
            if (num < min || num > max) {
                control.setError(errorMessage);
                return true;
            }
        } catch (NumberFormatException e) {
            control.setError(errorMessage);
            return true;
        }

        return false;
    }

    public static boolean checkChecked(CheckBox control, String errorMessage) {
        if (!control.isChecked()) {
            control.setError(errorMessage);

            return true;
        } else {
            return false;
        }
    }

    public static boolean checkBlank(TextInputLayout control, String errorMessage) {
        if (CommonUtils.isBlank(control.getEditText().getText().toString())) {
            control.setError(errorMessage);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Sums the parsed field value and compareTo through MoneyMath.sum, passing 3 or 0 by
     * isThreeDigits, and writes the total back. A positive total is written with three decimals
     * even when isThreeDigits is false; zero or less resets the field and returns zero.
     */
    public static BigDecimal normalizeDecimalInput(TextInputLayout control, Boolean isThreeDigits, BigDecimal compareTo) {
        BigDecimal result = BigDecimal.ZERO;
        // Empty text counts as zero at scale 3.
        BigDecimal controlValue = result.setScale(3, BigDecimal.ROUND_HALF_UP);
        if (control.getEditText().getText().toString().length() > 0) {
            controlValue = MoneyMath.parseMoney(control.getEditText().getText().toString());
        }

        BigDecimal calculated;
        if (isThreeDigits) {
            calculated = MoneyMath.sum(3, controlValue, compareTo);
        } else {
            calculated = MoneyMath.sum(0, controlValue, compareTo);
        }
        if (calculated.compareTo(BigDecimal.ZERO) > 0) {
            control.getEditText().setText(MoneyFormat.formatAmountThreeDecimals(calculated));
            result = calculated;
        } else {
            if (isThreeDigits) {
                control.getEditText().setText("0,000");
            } else {
                control.getEditText().setText("0");
            }
        }

        control.getEditText().setSelection(control.getEditText().length());
        return result;
    }

    /**
     * Shows a dash for any value that CommonUtils.isNotEmpty rejects.
     */
    public static void setTextOrDash(TextView control, String value) {
        if (CommonUtils.isNotEmpty(value)) {
            control.setText(value);
        } else {
            control.setText("-");
        }
    }
}
