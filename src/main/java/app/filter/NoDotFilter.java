/*
 * Drops a whole insert that contains a period by returning an empty replacement, and returns null
 * to keep any other insert as typed.
 */
package app.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class NoDotFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.toString().contains(".")) {
            return "";
        } else {
            return null;
        }
    }
}
