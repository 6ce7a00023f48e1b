/*
 * Prints caller-supplied text, optionally with an image, under the user lock, then cuts and
 * flushes. Success is StatusResult(true); a missing printer or any Throwable, which is logged,
 * gives StatusResult(false), so failures come back in the result instead of being thrown, and the
 * printer is closed in every case.
 */
package print.jobs;

import com.melrinia.cashdesk.mobile.application.App;

import app.logging.ServerLogger;
import app.printer.Printer;
import app.printer.PrinterFactory;
import app.task.BaseAsyncTask;
import app.task.KktTask;

import lombok.SneakyThrows;

/**
 * Задача печати чека
 */
public class TextPrintTask extends BaseAsyncTask {

    /**
     * Result type returned to callers, carrying only the success flag.
     */
    public static class StatusResult extends KktTask.TaskResult {
        public StatusResult(Boolean ok) {
            super(ok);
        }
    }

    private String text;
    private String image;

    public TextPrintTask(String text) {
        super(false);
        this.text = text;
    }

    public TextPrintTask(String text, String image) {
        super(false);
        this.text = text;
        this.image = image;
    }

    @Override
    @SneakyThrows
    public StatusResult doInBackground() {
        Printer printer = null;
        try {
            synchronized (App.getUserLock()) {
                printer = PrinterFactory.createPrinter();
                if (printer != null) {
                    printer.updateDelayedPrint();
                    // image is null when the one-argument constructor was used.
                    printer.printTextWithImage(text, image);
                    printer.cutPaper();
                    printer.flush();
                    return new StatusResult(true);
                }
                // A missing printer is reported as a failure, unlike the receipt tasks, which
                // return null.
                return new StatusResult(false);
            }
        } catch (Throwable e) {
            ServerLogger.instance.logThrowable(e);
            return new StatusResult(false);
        } finally {
            if (printer != null) {
                printer.close();
            }
        }
    }
}
