/*
 * Writes to the Android log under one fixed tag, prefixing each message with the calling class,
 * method and line, which it finds by walking the current stack trace. A constant flag gates every
 * call.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

public abstract class Logger {
    private final static String TAG = "MelriniaMobile";
    private final static boolean enabled = true;

    /**
     * Anonymous classes have empty simple names, so this climbs to the enclosing class; for
     * example, Foo$1 is logged as Foo, and a null class gives an empty name.
     */
    private static String getClassSimpleName(Class classInstance) {
        if (classInstance != null) {
            if (!TextUtils.isEmpty(classInstance.getSimpleName())) {
                return classInstance.getSimpleName();
            } else {
                return getClassSimpleName(classInstance.getEnclosingClass());
            }
        }
        return "";
    }

    /**
     * Frames before the first Logger frame (the stack-trace machinery) are skipped; once Logger is
     * reached, the first frame of another class is the caller. The startsWith check also treats
     * Logger's nested classes as Logger.
     */
    private static String getCallerTag() {
        String loggerFullClassName = Logger.class.getName();
        boolean isCallerSet = false;

        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            try {
                if (!isCallerSet) {
                    if (ste.getClassName().startsWith(loggerFullClassName)) {
                        isCallerSet = true;
                    }
                } else if (!ste.getClassName().startsWith(loggerFullClassName)) {
                    final Class<?> cls = Class.forName(ste.getClassName());
                    return "[" + getClassSimpleName(cls) + ":" + ste.getMethodName() + ":" + ste.getLineNumber() + "]: ";
                }
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded is logged, and the scan moves on to the next
                // frame.
                Log.e(Logger.TAG, e.getMessage(), e);
            }
        }

        // Returned when no caller frame was found.
        return "[]: ";
    }

    public static void logDebug(final String message) {
        if (enabled) {
            Log.d(TAG, getCallerTag() + message);
        }
    }

    public static void logError(final String message, final Throwable exception) {
        if (enabled) {
            Log.e(TAG, getCallerTag() + message, exception);
        }
    }

    public static void logThrowable(final Throwable exception) {
        if (enabled) {
            // The exception must be non-null; when it has an empty message, toString supplies at
            // least the class name.
            String message = exception.getMessage();
            if (TextUtils.isEmpty(message)) {
                message = exception.toString();
            }

            Log.e(TAG, getCallerTag() + message, exception);
        }
    }

    public static void logVerbose(final String message) {
        if (enabled) {
            Log.v(TAG, getCallerTag() + message);
        }
    }
}
