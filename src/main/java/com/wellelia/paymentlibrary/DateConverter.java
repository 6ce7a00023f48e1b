/*
 * Converts a Date to epoch milliseconds and returns null for null.
 */
package com.wellelia.paymentlibrary;

import java.util.Date;

abstract class DateConverter {
    public static Long toEpochMillis(Date date) {
        if (date == null) {
            return null;
        }

        return date.getTime();
    }
}
