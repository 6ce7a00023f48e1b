package app.core;

import android.app.Activity;

import app.logging.ServerLogger;

/**
 * Process-wide handler for uncaught exceptions, installed by each activity. It writes the screen
 * name, the thread and the stack trace to the server log, then hands the exception on to the
 * handler that was installed before, so the platform still ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final String screenName;

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Activity activity) {
        // Only the name is kept, so the handler does not hold the activity after it is destroyed.
        this.screenName = activity.getClass().getSimpleName();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Every activity installs a new handler. Chaining to an earlier CrashHandler would log the
        // same crash once per activity ever created, so its own predecessor is taken instead.
        if (current instanceof CrashHandler) {
            current = ((CrashHandler) current).previousHandler;
        }
        this.previousHandler = current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        ServerLogger.instance.log("Uncaught exception in " + screenName + " on thread " + thread.getName());
        ServerLogger.instance.logThrowable(throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
