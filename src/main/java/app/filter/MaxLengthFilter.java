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
        // Counts the inserted source plus the current text left outside the replaced range, so an insert
        // that would pass maxLength is dropped whole rather than cut down to fit.
        if (dest.length() - (dend - dstart) + (end - start) > maxLength) {
            return "";
        }

        return null;
    }
}
