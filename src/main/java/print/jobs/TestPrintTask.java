/*
 * Prints a short test line under the user lock and reports success as a boolean; any Exception
 * gives false.
 */
package print.jobs;

import com.melrinia.cashdesk.mobile.application.App;

import app.printer.Printer;
import app.printer.PrinterFactory;
import app.task.BaseAsyncTask;

import lombok.SneakyThrows;

/**
 * Задача тестовой печати
 */
public class TestPrintTask extends BaseAsyncTask {

    public TestPrintTask() {
        super(true);
    }

    @Override
    @SneakyThrows
    public Boolean doInBackground() {
        Printer printer = null;
        try {
            synchronized (App.getUserLock()) {
                printer = PrinterFactory.createPrinter();

                // A null printer from the factory throws here, and the catch turns that into
                // false; the text is not cut or flushed.
                printer.printText("Тестовая печать\n\n");

                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (printer != null) {
                printer.close();
            }
        }
    }

}
