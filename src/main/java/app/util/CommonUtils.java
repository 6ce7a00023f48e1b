package app.util;

import android.os.Build;
import android.util.Patterns;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.mobile.preference.StringPref;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import resources.BoolIds;

/**
 * Static helpers shared across the app: text checks, slip text layout for fixed-width printers,
 * terminal model detection from android.os.Build, date and number formatting and a few
 * conversions.
 */
public abstract class CommonUtils {

    // ---------------------------------------------------------------------------------------------
    // Text checks
    // ---------------------------------------------------------------------------------------------

    /**
     * True for null or zero-length text. Works for any CharSequence, e.g. an Editable.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for null text or text that is empty after trim(), so "  " counts as empty too.
     */
    public static boolean isEmpty2(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * True for non-null text of at least one character. Whitespace counts as content.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * True for null text or text made only of whitespace characters.
     */
    public static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equalsNullSafe(Object first, Object second) {
        // Two nulls are equal; a null is never equal to a non-null value.
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Keeps only the digits of a phone number, so "+7 (912) 345-67-89" becomes "79123456789".
     * Null stays null.
     */
    public static String stripPhoneChars(String phone) {
        if (phone == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder(phone.length());
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Accepts a dotted quad such as "192.168.0.10": four decimal parts of 0 to 255 without
     * leading zeros, and nothing else (no port, no spaces).
     */
    public static boolean isIpv4(String host) {
        return host != null && host.matches(
                "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}"
                        + "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");
    }

    // ---------------------------------------------------------------------------------------------
    // Slip text layout. Every append* method writes whole lines, each ending with "\n". Null text
    // is laid out as an empty string.
    // ---------------------------------------------------------------------------------------------

    /**
     * Cuts text into pieces of at most width characters, e.g. "abcdefg" with width 3 gives
     * ["abc", "def", "g"]. Empty text gives one empty piece; a width below 1 gives the text as
     * the only piece.
     */
    public static List<String> splitChunks(String text, int width) {
        List<String> chunks = new ArrayList<String>();
        String value = text == null ? "" : text;
        if (width < 1 || value.length() <= width) {
            chunks.add(value);
            return chunks;
        }
        for (int start = 0; start < value.length(); start += width) {
            chunks.add(value.substring(start, Math.min(value.length(), start + width)));
        }
        return chunks;
    }

    /**
     * Pads text with spaces on both sides to exactly width characters; an odd leftover space goes
     * to the right. Text of width characters or more is returned unchanged.
     */
    public static String center(String text, int width) {
        String value = text == null ? "" : text;
        if (value.length() >= width) {
            return value;
        }
        int left = (width - value.length()) / 2;
        int right = width - value.length() - left;
        StringBuilder line = new StringBuilder(width);
        for (int i = 0; i < left; i++) {
            line.append(' ');
        }
        line.append(value);
        for (int i = 0; i < right; i++) {
            line.append(' ');
        }
        return line.toString();
    }

    /**
     * Appends text centered in width columns. Longer text is cut into width-sized lines, and each
     * of them is centered.
     */
    public static void appendCentered(String text, int width, StringBuilder builder) {
        for (String chunk : splitChunks(text, width)) {
            builder.append(center(chunk, width)).append("\n");
        }
    }

    /**
     * Appends "key" at the left edge and "value" at the right edge of one width-wide line, e.g.
     * "RRN:                123456789012". When both do not fit with a space between them, the
     * key is written on its own line(s) and the value follows right-aligned on the next line(s).
     */
    public static void appendKeyValue(String key, String value, int width, StringBuilder builder) {
        String left = key == null ? "" : key;
        String right = value == null ? "" : value;

        if (left.length() + 1 + right.length() <= width) {
            builder.append(left);
            for (int i = left.length() + right.length(); i < width; i++) {
                builder.append(' ');
            }
            builder.append(right).append("\n");
            return;
        }

        appendText(left, width, true, builder);
        if (!right.isEmpty()) {
            appendText(right, width, false, builder);
        }
    }

    /**
     * Same layout as appendKeyValue: the label on the left, the value flush right.
     */
    public static void appendJustified(String key, String value, int width, StringBuilder builder) {
        appendKeyValue(key, value, width, builder);
    }

    /**
     * Appends text cut into width-sized lines. alignLeft true keeps each line at the left edge;
     * false pads it with spaces on the left so that it ends at the right edge.
     */
    public static void appendText(String text, int width, boolean alignLeft, StringBuilder builder) {
        for (String chunk : splitChunks(text, width)) {
            if (!alignLeft) {
                for (int i = chunk.length(); i < width; i++) {
                    builder.append(' ');
                }
            }
            builder.append(chunk).append("\n");
        }
    }

    /**
     * Same as appendText: text wrapped to width columns, left-aligned when alignLeft is true and
     * right-aligned otherwise.
     */
    public static void appendWrapped(String text, int width, boolean alignLeft, StringBuilder builder) {
        appendText(text, width, alignLeft, builder);
    }

    /**
     * Appends a line of exactly width characters made by repeating fill, e.g. "_" gives a
     * signature line. An empty or null fill appends an empty line.
     */
    public static void appendSeparator(String fill, int width, StringBuilder builder) {
        if (fill != null && !fill.isEmpty()) {
            StringBuilder line = new StringBuilder(width + fill.length());
            while (line.length() < width) {
                line.append(fill);
            }
            line.setLength(Math.max(width, 0));
            builder.append(line);
        }
        builder.append("\n");
    }

    /**
     * Same as appendSeparator: fill repeated to a full width line.
     */
    public static void appendRepeatLine(String fill, int width, StringBuilder builder) {
        appendSeparator(fill, width, builder);
    }

    // ---------------------------------------------------------------------------------------------
    // Terminal detection. The checks compare android.os.Build values without regard to case.
    // ---------------------------------------------------------------------------------------------

    public static boolean isSunmiDevice() {
        return String.valueOf(Build.MANUFACTURER).toUpperCase(Locale.ROOT).contains("SUNMI")
                || String.valueOf(Build.BRAND).toUpperCase(Locale.ROOT).contains("SUNMI");
    }

    public static boolean isWizarposDevice() {
        return String.valueOf(Build.MANUFACTURER).toUpperCase(Locale.ROOT).contains("WIZARPOS")
                || String.valueOf(Build.BRAND).toUpperCase(Locale.ROOT).contains("WIZARPOS");
    }

    public static boolean isKs8223Device() {
        return "KS8223".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * Shtrih-M terminals, and MID terminals made for them, report "SHTRIH" or "MID" as the
     * manufacturer or brand.
     */
    public static boolean isShtrihOrMidDevice() {
        String manufacturer = String.valueOf(Build.MANUFACTURER).toUpperCase(Locale.ROOT);
        String brand = String.valueOf(Build.BRAND).toUpperCase(Locale.ROOT);
        return manufacturer.contains("SHTRIH") || brand.contains("SHTRIH")
                || manufacturer.equals("MID") || brand.equals("MID");
    }

    public static boolean isVanstoneDevice() {
        return String.valueOf(Build.MANUFACTURER).toUpperCase(Locale.ROOT).contains("VANSTONE")
                || String.valueOf(Build.BRAND).toUpperCase(Locale.ROOT).contains("VANSTONE");
    }

    public static boolean isArmaxDevice() {
        return String.valueOf(Build.MANUFACTURER).toUpperCase(Locale.ROOT).contains("ARMAX")
                || String.valueOf(Build.BRAND).toUpperCase(Locale.ROOT).contains("ARMAX");
    }

    public static boolean isPrinetecDevice() {
        return String.valueOf(Build.MANUFACTURER).toUpperCase(Locale.ROOT).contains("PRINETEC")
                || String.valueOf(Build.BRAND).toUpperCase(Locale.ROOT).contains("PRINETEC");
    }

    public static boolean isW9110Device() {
        return "W9110".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * True on any of the payment terminals recognised above, false on an ordinary phone or
     * tablet.
     */
    public static boolean isPosTerminal() {
        return isSunmiDevice()
                || isWizarposDevice()
                || isKs8223Device()
                || isShtrihOrMidDevice()
                || isVanstoneDevice()
                || isArmaxDevice()
                || isPrinetecDevice()
                || isW9110Device();
    }

    // ---------------------------------------------------------------------------------------------
    // Server, dates and misc
    // ---------------------------------------------------------------------------------------------

    /**
     * The same server choice that ApiRequest.getBaseUrl makes, read from the stage_server flag.
     */
    public static String getServerUrl() {
        String serverUrl = PreferenceAccessor.getString(StringPref.SERVER_URL);
        boolean stageServer = App.getInstance().getResources().getBoolean(BoolIds.stage_server);
        return serverUrl != null ? serverUrl : stageServer ? "https://transport.stage.service.example" : "https://kassa.service.example";
    }

    /**
     * Time left until endTime (epoch milliseconds), rounded down to whole minutes, e.g.
     * "5 ч 03 мин" or "2 дн. 5 ч 03 мин". A moment in the past gives "0 ч 00 мин"; null gives "".
     */
    public static String formatRemainingTime(Long endTime) {
        if (endTime == null) {
            return "";
        }
        long totalMinutes = Math.max(0L, endTime - System.currentTimeMillis()) / 60000L;
        long days = totalMinutes / (24 * 60);
        long hours = (totalMinutes / 60) % 24;
        long minutes = totalMinutes % 60;
        if (days > 0) {
            return String.format(Locale.ROOT, "%d дн. %d ч %02d мин", days, hours, minutes);
        }
        return String.format(Locale.ROOT, "%d ч %02d мин", hours, minutes);
    }

    /**
     * Formats as "dd.MM.yyyy HH:mm:ss" in the device time zone; null gives "".
     */
    public static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(date);
    }

    /**
     * Re-formats a date received as text with formatDateTime. Accepted input: epoch milliseconds
     * (or seconds when 10 digits or fewer), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
     * "dd.MM.yyyy HH:mm:ss" and "yyyy-MM-dd"; anything after the matched part, such as
     * milliseconds or a zone, is ignored. Unrecognised text is returned as is and null gives "".
     */
    public static String formatDate(String text) {
        if (isBlank(text)) {
            return "";
        }
        String value = text.trim();

        if (value.matches("[0-9]+")) {
            try {
                long time = Long.parseLong(value);
                return formatDateTime(new Date(value.length() <= 10 ? time * 1000L : time));
            } catch (NumberFormatException e) {
                return value;
            }
        }

        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
                "dd.MM.yyyy HH:mm:ss",
                "yyyy-MM-dd"
        };
        for (String pattern : patterns) {
            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.ROOT);
            parser.setLenient(false);
            try {
                return formatDateTime(parser.parse(value));
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return value;
    }

    /**
     * Left-pads the decimal value with zeros to width digits, e.g. (7, 2) gives "07". Longer
     * values are not cut. A negative value keeps its sign in front of the zeros.
     */
    public static String zeroPadInt(int value, int width) {
        String digits = Long.toString(Math.abs((long) value));
        StringBuilder result = new StringBuilder(value < 0 ? "-" : "");
        for (int i = digits.length(); i < width; i++) {
            result.append('0');
        }
        return result.append(digits).toString();
    }

    /**
     * Trims text and left-pads it with '0' to width characters, e.g. ("123", 8) gives "00000123".
     * Longer text is not cut; null is treated as "".
     */
    public static String zeroPadString(String text, int width) {
        String value = text == null ? "" : text.trim();
        StringBuilder result = new StringBuilder(Math.max(width, value.length()));
        for (int i = value.length(); i < width; i++) {
            result.append('0');
        }
        return result.append(value).toString();
    }

    /**
     * Returns a new map from each value to its key, in the source's iteration order. When two keys
     * share a value, the later key wins.
     */
    public static <K, V> Map<V, K> invertMap(Map<K, V> map) {
        Map<V, K> inverted = new LinkedHashMap<V, K>();
        if (map != null) {
            for (Map.Entry<K, V> entry : map.entrySet()) {
                inverted.put(entry.getValue(), entry.getKey());
            }
        }
        return inverted;
    }

    /**
     * Decodes hex text such as "0AFF" or "0a ff" into bytes; whitespace is skipped. Null gives an
     * empty array. Throws IllegalArgumentException for an odd digit count or a non-hex character.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + digits.length());
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit at position " + (2 * i));
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Upper-case hex with one space between bytes, e.g. {0x31, 0x0A} gives "31 0A". Null or empty
     * input gives "".
     */
    public static String toHexSpaced(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                result.append(' ');
            }
            result.append(String.format(Locale.ROOT, "%02X", bytes[i] & 0xFF));
        }
        return result.toString();
    }

    /**
     * SHA-256 of the UTF-8 bytes of text, as 64 lower-case hex characters.
     */
    public static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                result.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    public static String getCopyright() {
        return "© " + Calendar.getInstance().get(Calendar.YEAR) + " Melrinia";
    }
}
