package console;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Console log with pluggable outputs. Lines go to every registered Output; while none is
 * registered they go to logcat.
 */
public class ConsoleLogger {

    private static final String TAG = "Console";

    private static final List<Output> outputs = new CopyOnWriteArrayList<>();

    public static void addLogger(Output output) {
        outputs.add(output);
    }

    public static void removeLogger(Output output) {
        outputs.remove(output);
    }

    public static int loggerCount() {
        return outputs.size();
    }

    public static void log(String message) {
        log(Log.DEBUG, TAG, message, null);
    }

    public static void log(int level, String tag, String message, Throwable throwable) {
        if (outputs.isEmpty()) {
            new Output().log(level, tag, message, throwable);
            return;
        }
        for (Output output : outputs) {
            output.log(level, tag, message, throwable);
        }
    }

    /**
     * One log destination. The base class writes to logcat; subclasses add their own target and
     * may call super to keep the logcat line.
     */
    public static class Output {
        protected void log(int level, String tag, String message, Throwable throwable) {
            Log.println(level, tag, throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
        }
    }
}
