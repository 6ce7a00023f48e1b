package app.logging;

import java.io.File;

/**
 * The shared server.log file logger. The extra names below are aliases used across the app; each
 * one goes to write, logThrowable or getFile of FileLogger.
 */
public class ServerLogger extends FileLogger {
    /**
     * The one shared instance; it writes to server.log in the log directory.
     */
    public static final ServerLogger instance = new ServerLogger();

    private ServerLogger() {
        super("server.log");
    }

    public void log(String message) {
        write(message);
    }

    public void info(String message) {
        write(message);
    }

    public void log(Throwable th) {
        logThrowable(th);
    }

    public void logError(Throwable th) {
        logThrowable(th);
    }

    public void error(Throwable th) {
        logThrowable(th);
    }

    /**
     * The journal is the log file itself. Deleting it does not close an open writer; reset does.
     */
    public File getJournal() {
        return getFile();
    }

    public File getLogFile() {
        return getFile();
    }
}
