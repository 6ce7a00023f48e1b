/*
 * Prints text, optionally with an image, on a printer made by PrinterFactory, then cuts the paper
 * and flushes. The result is true only when a printer was created and every step finished. A
 * missing printer or any thrown error gives false, with errors logged to the server. finally
 * closes any printer that was created.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;

import app.logging.ServerLogger;
import app.printer.Printer;
import app.printer.PrinterFactory;

import java.io.IOException;

import lombok.SneakyThrows;

public class StringWriteTask extends BaseAsyncTask<StringWriteTask.BooleanResult> {

    private String text;
    private String image;

    public StringWriteTask(String text) {
        super(false);
        this.text = text;
    }

    public StringWriteTask(String text, String image) {
        super(false);
        this.text = text;
        this.image = image;
    }

    @SneakyThrows
    @Override
    public BooleanResult doInBackground() {
        Printer printer = null;
        try {
            // The user lock serializes printer creation and printing with other holders of the
            // same lock. image stays null with the one-argument constructor.
            synchronized (App.getUserLock()) {
                printer = PrinterFactory.createPrinter();
                // A null printer returns false without printing; the lock is still released
                // normally.
                if (printer != null) {
                    printer.updateDelayedPrint();
                    printer.printTextWithImage(text, image);
                    printer.cutPaper();
                    printer.flush();
                    return new BooleanResult(Boolean.TRUE);
                }
                return new BooleanResult(Boolean.FALSE);
            }
        } catch (Throwable e) {
            ServerLogger.instance.logThrowable(e);
        } finally {
            // finally closes the printer after either return; a close failure is only logged and
            // does not change the result already chosen.
            if (printer != null) {
                try {
                    printer.close();
                } catch (IOException e) {
                    ServerLogger.instance.logThrowable(e);
                }
            }
        }
        return new BooleanResult(Boolean.FALSE);
    }

    public static class BooleanResult extends KktTask.TaskResult<Boolean> {

        public BooleanResult(Boolean result) {
            super(result);
        }
    }
}
