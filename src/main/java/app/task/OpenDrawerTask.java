/*
 * Opens the cash drawer through the driver that KktTask resolves.
 */
package app.task;

import kkt.KkmDriver;

public class OpenDrawerTask extends KktTask {

    @Override
    public Void execute(KkmDriver kktDevice) {
        kktDevice.openDrawer();
        return null;
    }
}
