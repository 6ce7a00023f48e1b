package app.task;

import com.melrinia.cashdesk.mobile.application.App;

import app.resources.ResourceIds;
import app.util.CommonUtils;
import kkt.KkmDriver;

import lombok.SneakyThrows;

public class ShiftCloseTask extends KktTask {

    public static class ShiftCloseDone {
        public static ShiftCloseDone INSTANCE = new ShiftCloseDone();

        private ShiftCloseDone() {}
    }

    @SneakyThrows
    @Override
    public ShiftCloseDone execute(KkmDriver kktDevice) {
        // On Sunmi devices the state check is skipped and openShift is called directly. Elsewhere,
        // an already open shift aborts with shiftAlreadyOpen.
        if (CommonUtils.isSunmiDevice()) {
            kktDevice.openShift();
        } else {
            if (kktDevice.getShiftState().isOpen()) {
                throw new Exception(App.getInstance().getString(ResourceIds.shiftAlreadyOpen));
            } else {
                kktDevice.openShift();
            }
        }
        return ShiftCloseDone.INSTANCE;
    }
}
