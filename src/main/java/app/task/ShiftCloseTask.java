/*
 * Closes the register shift and returns the ShiftCloseDone marker. When the CommonUtils device
 * check matches, the shift is closed without asking its state. Otherwise a shift that is not open
 * fails with the shiftNotOpen message.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;

import app.resources.ResourceIds;
import app.util.CommonUtils;
import kkt.KkmDriver;

import lombok.SneakyThrows;

public class ShiftCloseTask extends KktTask {

    /**
     * Shared marker instance carrying no data.
     */
    public static class ShiftCloseDone {
        public static ShiftCloseDone INSTANCE = new ShiftCloseDone();

        private ShiftCloseDone() {}
    }

    @SneakyThrows
    @Override
    public ShiftCloseDone execute(KkmDriver kktDevice) {
        if (CommonUtils.isSunmiDevice()) {
            kktDevice.closeShift();
        } else {
            if (!kktDevice.getShiftState().isOpen()) {
                throw new Exception(App.getInstance().getString(ResourceIds.shiftNotOpen));
            } else {
                kktDevice.closeShift();
            }
        }
        return ShiftCloseDone.INSTANCE;
    }
}
