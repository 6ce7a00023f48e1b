package app.task;

import kkt.KkmDriver;

/**
 * Prints the X report (shift totals without closing the shift) on the current or default KKT.
 */
public class PrintXReportTask extends KktTask<Void> {

    @Override
    public Void execute(KkmDriver kktDevice) {
        kktDevice.printXReport();
        return null;
    }
}
