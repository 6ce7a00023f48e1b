package app.task;

import kkt.KkmDriver;

/**
 * Voids the receipt left open on the current or default KKT.
 */
public class VoidKktTask extends KktTask<Void> {

    @Override
    public Void execute(KkmDriver kktDevice) {
        kktDevice.cancelReceipt();
        return null;
    }
}
