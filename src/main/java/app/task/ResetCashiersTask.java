package app.task;

import kkt.KkmDriver;

/**
 * Resets every cashier slot of the KKT with the given id to its default name; the driver does this
 * in cutReceipt. EmptyResult reports that the reset is done.
 */
public class ResetCashiersTask extends KktTask<ResetCashiersTask.EmptyResult> {

    public static class EmptyResult {
    }

    public ResetCashiersTask(String kktId) {
        super(kktId);
    }

    @Override
    public EmptyResult execute(KkmDriver kktDevice) {
        kktDevice.cutReceipt();
        return new EmptyResult();
    }
}
