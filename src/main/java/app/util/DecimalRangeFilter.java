/*
 * Input filter that accepts an edit only when the field's current text, with the incoming text
 * appended, parses to a number between two inclusive bounds. Any other edit is dropped, and when
 * an activity was supplied a short snackbar is shown.
 */
package app.util;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

public class DecimalRangeFilter implements InputFilter {

  private BigDecimal min, max;
  private Activity activity;

  public DecimalRangeFilter(BigDecimal min, BigDecimal max) {
    this.min = min;
    this.max = max;
  }

  public DecimalRangeFilter(BigDecimal min, BigDecimal max, Activity activity) {
    this.min = min;
    this.max = max;
    this.activity = activity;
  }

  /**
   * Inclusive test that works whichever bound is larger: with a=10, b=0 and c=5, b is not above a,
   * so the second branch checks 5 >= 0 and 5 <= 10 and gives true.
   */
  private boolean isInRange(BigDecimal a, BigDecimal b, BigDecimal c) {
    return b.compareTo(a) > 0 ? c.compareTo(a) >= 0 && c.compareTo(b) <= 0 : c.compareTo(b) >= 0 && c.compareTo(a) <= 0;
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    try {
      // The candidate is source appended to the whole current text, so dstart and dend do not
      // affect it.
      BigDecimal input = MoneyMath.parseNonBlank(dest.toString() + source.toString());
      if (input != null && isInRange(min, max, input)) {
        // Returning null lets the edit through unchanged.
        return null;
      } else {
        if (activity != null) {
          SnackbarUtils.showShortSnackbar(activity, "Превышает установленный лимит");
        }
      }
    } catch (NumberFormatException nfe) { }
    // An empty string replaces the inserted text, so the edit is dropped; text that fails to parse
    // also ends up here.
    return "";
  }
}
