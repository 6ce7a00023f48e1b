package app.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxLengthFilter implements InputFilter {
    private int maxLength;

    public MaxLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Counts the full source plus the current text, so an insert that would pass maxLength is
        // dropped whole rather than cut down to fit.
        if (dest.length() + source.length() > maxLength) {
            return "";
        }

        return null;
    }
}
