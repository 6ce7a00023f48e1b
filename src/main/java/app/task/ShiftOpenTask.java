/*
 * Opens the register shift and returns the ShiftOpenDone marker. When the CommonUtils device check
 * matches, the shift is opened without asking its state. Otherwise an already open shift fails
 * with the shiftAlreadyOpen message.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;

import app.resources.ResourceIds;
import app.util.CommonUtils;
import kkt.KkmDriver;

import lombok.SneakyThrows;

public class ShiftOpenTask extends KktTask {

    public static class ShiftOpenDone {
        public static ShiftOpenDone INSTANCE = new ShiftOpenDone();

        private ShiftOpenDone() {}
    }

    @SneakyThrows
    @Override
    public ShiftOpenDone execute(KkmDriver kktDevice) {
        if (CommonUtils.isSunmiDevice()) {
            kktDevice.openShift();
        } else {
            // On the emulated driver getShiftState throws UnsupportedKktException, which KktTask
            // passes on unreported.
            if (kktDevice.getShiftState().isOpen()) {
                throw new Exception(App.getInstance().getString(ResourceIds.shiftAlreadyOpen));
            } else {
                kktDevice.openShift();
            }
        }
        return ShiftOpenDone.INSTANCE;
    }
}
