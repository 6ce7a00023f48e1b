package app.util;

import java.util.Calendar;

/**
 * Calendar helpers for report periods. Methods that take a Calendar return a new instance and
 * leave the argument unchanged. Times are in the device's default time zone.
 */
public abstract class DateUtils {

    /**
     * A copy of calendar set to 00:00:00.000 of the same day.
     */
    public static Calendar startOfDay(Calendar calendar) {
        Calendar result = (Calendar) calendar.clone();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * Today at 23:59:59.999.
     */
    public static Calendar endOfToday() {
        Calendar result = Calendar.getInstance();
        result.set(Calendar.HOUR_OF_DAY, 23);
        result.set(Calendar.MINUTE, 59);
        result.set(Calendar.SECOND, 59);
        result.set(Calendar.MILLISECOND, 999);
        return result;
    }

    /**
     * The date part as "dd.MM.yyyy"; null gives "".
     */
    public static String format(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        return DateFormats.dottedDateFormat().format(calendar.getTime());
    }

    /**
     * From the start of today to the end of today, as epoch milliseconds in an AmountPair (cash
     * part = start, card part = end).
     */
    public static AmountPair todayInterval() {
        return new AmountPair(startOfDay(Calendar.getInstance()).getTimeInMillis(),
                endOfToday().getTimeInMillis());
    }

    /**
     * From the start of yesterday to the start of today, e.g. on the 15th the 14th 00:00 to the
     * 15th 00:00.
     */
    public static AmountPair yesterdayInterval() {
        Calendar today = startOfDay(Calendar.getInstance());
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        return new AmountPair(yesterday.getTimeInMillis(), today.getTimeInMillis());
    }

    /**
     * From 00:00 of the locale's first day of the current week to the end of today.
     */
    public static AmountPair weekInterval() {
        Calendar start = startOfDay(Calendar.getInstance());
        start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        return new AmountPair(start.getTimeInMillis(), endOfToday().getTimeInMillis());
    }

    /**
     * From 00:00 of the 1st of the current month to the end of today.
     */
    public static AmountPair monthInterval() {
        Calendar start = startOfDay(Calendar.getInstance());
        start.set(Calendar.DAY_OF_MONTH, 1);
        return new AmountPair(start.getTimeInMillis(), endOfToday().getTimeInMillis());
    }
}
