/*
 * Prints an AtolReport through the register connection that KktTask supplies.
 */
package app.task;

import com.melrinia.cashdesk.mobile.models.AtolReport;

import app.kkt.settings.AtolKkt;
import kkt.KkmDriver;

public class PrintAtolReportTask extends KktTask<Void> {

    private AtolReport report;

    public PrintAtolReportTask(String kktId, AtolReport report) {
        super(kktId);
        this.report = report;
    }

    @Override
    public Void execute(KkmDriver connection) {
        // Only an AtolKkt connection can print the report; any other driver is skipped without
        // error and the task still returns null.
        if (connection instanceof AtolKkt) {
            ((AtolKkt) connection).printReport(report);
        }
        return null;
    }
}
