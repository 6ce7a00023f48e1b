/*
 * Limits phone input to digits, spaces, hyphens and a leading plus, dropping inserts that fail,
 * and createFilters wraps one instance for setFilters.
 */
package app.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

public class PhoneNumberFilter implements InputFilter {
    private Pattern pattern = Pattern.compile("\\+?[0-9 -]*");

    public static InputFilter[] createFilters() {
        return new InputFilter[]{new PhoneNumberFilter()};
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Tests only the inserted characters, not the resulting text, so a deletion (empty source)
        // always matches and is kept.
        if (pattern.matcher(source).matches()) {
            return null;
        } else {
            return "";
        }
    }
}
