/*
 * Each call builds a new SimpleDateFormat in the default locale, so no instance is shared between
 * calls and month names in dateTimeFormat follow the device language.
 */
package app.util;

import java.text.SimpleDateFormat;

public abstract class DateFormats {
    public static SimpleDateFormat dateTimeFormat() {
        return new SimpleDateFormat("dd MMMM yyyy, HH:mm");
    }

    public static SimpleDateFormat dottedDateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    public static SimpleDateFormat slashDateFormat() {
        return new SimpleDateFormat("dd/MM/yyyy");
    }

    public static SimpleDateFormat timeFormat() {
        return new SimpleDateFormat("HH:mm");
    }

    public static SimpleDateFormat timeWithSecondsFormat() {
        return new SimpleDateFormat("HH:mm:ss");
    }

    public static SimpleDateFormat dateTimeWithSecondsFormat() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    }
}
