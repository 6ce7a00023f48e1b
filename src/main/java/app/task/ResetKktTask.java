package app.task;

import kkt.KkmDriver;

/**
 * Resets every cashier slot of the KKT with the given id to its default name; the driver does this
 * in cutReceipt. EmptyResult reports that the reset is done.
 */
public class ResetKktTask extends KktTask<ResetKktTask.EmptyResult> {

    public static class EmptyResult {
    }

    public ResetKktTask(String kktId) {
        super(kktId);
    }

    @Override
    public EmptyResult execute(KkmDriver kktDevice) {
        kktDevice.cutReceipt();
        return new EmptyResult();
    }
}
