/*
 * Accepts an edit only if the full text it would produce, after MoneyFormat.parseAmount, matches a
 * decimal pattern bounded by optional integer and fraction digit limits, and turns a typed period
 * into a comma.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    private Pattern pattern;

    public DecimalInputFilter(Integer maxIntegerDigits, Integer maxFractionDigits) {
        // With no integer limit at least one digit is needed; with a limit N, from zero to N
        // digits pass.
        String integerPart = maxIntegerDigits == null ? "[0-9]+" : "[0-9]{0," + maxIntegerDigits + "}+";
        String fractionPart = maxFractionDigits == null ? "(\\.[0-9]*)?" : "((\\.[0-9]{0," + maxFractionDigits + "})?)||(\\\\.)?";

        pattern = Pattern.compile(integerPart + fractionPart);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        // Builds the would-be text by inserting source at dstart, so the whole value is checked
        // rather than just the typed characters.
        StringBuilder builder = new StringBuilder(dest.toString());
        if (source != null && !"".equals(source.toString())){
            builder.insert(dstart, source);
        }

        Matcher matcher = pattern.matcher(MoneyFormat.parseAmount(builder.toString()));
        if (!matcher.matches()) {
            return "";
        } else {
            // Accepted edits pass unchanged, except a lone period, which is put into the field as
            // a comma.
            return source != null && source.toString().equals(".") ? "," : null;
        }
    }
}
