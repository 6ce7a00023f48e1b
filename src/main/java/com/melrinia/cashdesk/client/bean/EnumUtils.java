/*
 * Finds an enum constant by integer code or by description within a caller-supplied array. Every
 * lookup follows the same failure policy for a null code, an empty array or no match: return the
 * caller's default, return null if nullReturned is set, and otherwise throw
 * IllegalArgumentException. The shorter overloads pass fixed policies to the five-argument code
 * lookup.
 */
package com.melrinia.cashdesk.client.bean;

public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * Passes nullReturned true, so a null or unknown code gives null instead of an exception.
     */
    public static <T extends EnumCode> T fromCode(final Integer code, final T[] values) {
        return fromCode(code, values, null, null, true);
    }

    public static <T extends EnumCodeDescription> T fromDescription(
            final String description, final T[] values, final String typeName, T defaultValue, boolean nullReturned
    ) {
        // With an empty array, no default and nullReturned false, this throws. Otherwise it
        // returns the default, which may be null.
        if (values == null || values.length == 0) {
            if (defaultValue == null && !nullReturned) {
                throw new IllegalArgumentException("Values is null or empty");
            } else {
                return defaultValue;
            }
        }
        for (T item : values) {
            // A null description matches only an item whose description is null. Any other
            // description is compared ignoring case, and the first match in array order wins.
            if (description == null ? item.getDescription() == null
                    : description.equalsIgnoreCase(item.getDescription())) {
                return item;
            }
        }

        // A non-null default is returned instead of throwing, whatever nullReturned says.
        if (defaultValue == null && !nullReturned) {
            throw new IllegalArgumentException("Некорректное описание " + ((typeName == null) ? "" : typeName) +
                    ": " + ((description == null) ? "" : description));
        }
        return defaultValue;
    }

    public static <T extends EnumCode> T fromCode(
            final Integer code, final T[] values, final String typeName, T defaultValue, boolean nullReturned
    ) {
        if (code == null) {
            if (defaultValue == null && !nullReturned) {
                throw new IllegalArgumentException("Code is null");
            } else {
                return defaultValue;
            }
        }

        if (values == null || values.length == 0) {
            if (defaultValue == null && !nullReturned) {
                throw new IllegalArgumentException("Values is null or empty");
            } else {
                return defaultValue;
            }
        }
        for (T item : values) {
            // The int from getCode is boxed, so equals compares numerically, and the first match
            // in array order wins.
            if (code.equals(item.getCode())) {
                return item;
            }
        }

        if (defaultValue == null && !nullReturned) {
            throw new IllegalArgumentException("Некорректный код " + ((typeName == null) ? "" : typeName) +
                    ": " + code);
        }
        return defaultValue;
    }

    public static <T extends EnumCode> T fromCode(
            final Integer code, final T[] values, final String typeName, boolean nullReturned
    ) {
        return fromCode(code, values, typeName, null, nullReturned);
    }


    /**
     * The int argument is boxed, so the null-code branch never runs. With no default and
     * nullReturned false, any miss throws with typeName in the message.
     */
    public static <T extends EnumCode> T fromCode(final int code, final T[] values, final String typeName) {
        return fromCode(code, values, typeName, null, false);
    }

}
