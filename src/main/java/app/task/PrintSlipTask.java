package app.task;

import app.logging.ServerLogger;
import kkt.KkmDriver;

import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Prints a bank slip that a card terminal application hands over on the fiscal register. trn, when
 * given, is the transaction line split off the slip; it is kept in the server log instead of on
 * paper. The result tells the terminal whether the slip was printed.
 */
public class PrintSlipTask extends KktTask<PrintSlipTask.BooleanResult> {

    private final String slip;
    private final String trn;

    public PrintSlipTask(String slip, String trn) {
        this.slip = slip;
        this.trn = trn;
    }

    @SneakyThrows
    @Override
    public BooleanResult execute(KkmDriver driver) {
        if (trn != null) {
            ServerLogger.instance.info("Slip transaction line: " + trn);
        }
        driver.printText(Arrays.asList(slip.split("\n")));
        driver.cutReceipt();
        return new BooleanResult(Boolean.TRUE);
    }

    public static class BooleanResult extends KktTask.TaskResult<Boolean> {

        public BooleanResult(Boolean result) {
            super(result);
        }
    }
}
