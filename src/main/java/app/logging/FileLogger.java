/*
 * Appends timestamped lines to a named file in the log directory, through an appending
 * BufferedWriter that is opened lazily on the first write and reopened when the file has vanished.
 * Every public method that touches the writer is synchronized on the instance, so lines from
 * different threads do not interleave. Each entry is the short date-time, ": ", the text and a
 * newline, flushed at once. IO failures go to Logger.logThrowable instead of being thrown.
 * Subclasses pick the file name through the package-private constructor.
 */
package app.logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

import app.util.FileUtils;
import app.util.Logger;

public abstract class FileLogger {
    /**
     * Style 3 is DateFormat.SHORT for both date and time; the formatter is not thread-safe and is
     * used only inside synchronized write.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance(3, 3);
    private String fileName;
    private BufferedWriter writer;

    FileLogger(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Any failure, including the IOException thrown below, is logged and reported as false, so the
     * caller skips that write.
     */
    private boolean openWriter() {
        try {
            File file = getFile();
            // An existing file is reused for appending; a missing one is created first, and if
            // createNewFile returns false the IOException below is thrown and caught.
            if (file.exists() || file.createNewFile()) {
                this.writer = new BufferedWriter(new FileWriter(file, true));
                return true;
            }
            throw new IOException(String.format("Error create file: %s", file.getAbsolutePath()));
        } catch (Exception e) {
            Logger.logThrowable(e);
            return false;
        }
    }

    /**
     * Truncates the log: closes any open writer, ignoring close errors, then deletes the file and
     * opens a fresh one, so all earlier lines are lost.
     */
    public synchronized void reset() {
        if (this.writer != null) {
            try {
                this.writer.close();
            } catch (IOException e) {
            }
        }
        getFile().delete();
        openWriter();
    }

    /**
     * Builds a new File on each call, so the log directory is looked up again and a deleted file
     * is noticed on the next write.
     */
    public File getFile() {
        return new File(FileUtils.getLogDirectory(), this.fileName);
    }

    public synchronized void write(String str) {
        // A file deleted while open (the network journal turned off) is started anew.
        if (this.writer != null && !getFile().exists()) {
            reset();
        }
        // A null writer gets one open attempt per message; if that fails the message is dropped,
        // and only the open error is logged.
        if (this.writer != null || openWriter()) {
            try {
                this.writer.append(this.dateFormat.format(new Date()));
                this.writer.append(": ");
                this.writer.append(str);
                this.writer.newLine();
                // Flushing each line keeps the file current at the cost of one disk write per
                // message.
                this.writer.flush();
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
        }
    }

    /**
     * Passes the throwable to the global Logger, then writes its full stack trace as one
     * timestamped entry spanning several lines; the nested call to write reenters the same lock.
     */
    public synchronized void logThrowable(Throwable th) {
        Logger.logThrowable(th);
        StringWriter stringWriter = new StringWriter();
        th.printStackTrace(new PrintWriter(stringWriter));
        write(stringWriter.toString());
    }
}
