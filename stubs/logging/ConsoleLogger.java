// Stand-in for logging.ConsoleLogger, the console logger shipped with the CrestWave terminal
// libraries (multipos driver and transports). Lines are formatted here and written through the
// app's console.ConsoleLogger, so the outputs registered there also receive the library's lines.
package logging;

import android.util.Log;

import java.util.Locale;

/**
 * Formats messages with String.format. tag and forTag give a logger bound to one tag, with one
 * method per level.
 */
public class ConsoleLogger {

    private static final String DEFAULT_TAG = "ConsoleLogger";

    /**
     * A logger bound to one tag.
     */
    public static class Tagged {
        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public void verbose(String format, Object... args) {
            write(Log.VERBOSE, tag, format(format, args), null);
        }

        public void debug(String format, Object... args) {
            write(Log.DEBUG, tag, format(format, args), null);
        }

        public void info(String format, Object... args) {
            write(Log.INFO, tag, format(format, args), null);
        }

        public void warn(String format, Object... args) {
            write(Log.WARN, tag, format(format, args), null);
        }

        public void error(String format, Object... args) {
            write(Log.ERROR, tag, format(format, args), null);
        }
    }

    public static Tagged tag(String tag) {
        return new Tagged(tag);
    }

    public static Tagged forTag(String tag) {
        return tag(tag);
    }

    public static void log(String format, Object... args) {
        write(Log.INFO, DEFAULT_TAG, format(format, args), null);
    }

    public static void logError(Throwable throwable) {
        write(Log.ERROR, DEFAULT_TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * Without arguments the message is used as is, so a literal '%' in it does no harm.
     */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        return String.format(Locale.ROOT, format, args);
    }

    private static void write(int level, String tag, String message, Throwable throwable) {
        console.ConsoleLogger.log(level, tag, message, throwable);
    }
}
