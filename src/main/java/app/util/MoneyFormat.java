package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Converts amounts between BigDecimal and the text shown to the user. Shown amounts use a decimal
 * comma, e.g. "1234,50"; the grouped forms separate thousands with a space, e.g. "1 234,50".
 * Rounding is always half up. A null amount formats as "".
 */
public abstract class MoneyFormat {

    /**
     * Two decimals, no grouping, e.g. 1234.5 gives "1234,50".
     */
    public static String formatAmountTwoDecimals(BigDecimal value) {
        if (value == null) {
            return "";
        }
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * Three decimals, no grouping, e.g. 2 gives "2,000". Used for quantities.
     */
    public static String formatAmountThreeDecimals(BigDecimal value) {
        if (value == null) {
            return "";
        }
        return value.setScale(3, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * Thousands grouped with spaces, keeping the value's own scale: 12345 gives "12 345", 1234.5
     * gives "1 234,5" and 1234.50 gives "1 234,50". The keyboard input relies on this to show
     * exactly the digits typed so far.
     */
    public static String formatAmount(BigDecimal value) {
        if (value == null) {
            return "";
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator(' ');
        symbols.setMinusSign('-');

        DecimalFormat decimalFormat = new DecimalFormat("#,##0", symbols);
        int scale = Math.max(value.scale(), 0);
        decimalFormat.setMinimumFractionDigits(scale);
        decimalFormat.setMaximumFractionDigits(scale);
        return decimalFormat.format(value);
    }

    /**
     * Grouped with two decimals, e.g. 1234.5 gives "1 234,50".
     */
    public static String format(BigDecimal value) {
        if (value == null) {
            return "";
        }
        return formatAmount(value.setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Grouped with two decimals and the ruble sign, e.g. 1234.5 gives "1 234,50 ₽".
     */
    public static String formatRubles(BigDecimal value) {
        if (value == null) {
            return "";
        }
        return format(value) + " \u20BD";
    }

    /**
     * Turns shown or typed amount text into text that new BigDecimal(..) accepts: whitespace
     * (including no-break spaces) and the ruble sign are removed and a decimal comma becomes a
     * point, so "1 234,5 ₽" gives "1234.5". Other characters are kept, so invalid input still
     * fails to parse. Null gives "".
     */
    public static String parseAmount(String text) {
        return stripAmountSpaces(text).replace(',', '.');
    }

    /**
     * Removes whitespace (including no-break spaces) and the ruble sign but keeps the decimal
     * comma, so "1 234,5 ₽" gives "1234,5". Null gives "".
     */
    public static String stripAmountSpaces(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != '\u20BD') {
                result.append(c);
            }
        }
        return result.toString();
    }
}
