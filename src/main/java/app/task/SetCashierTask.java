package app.task;

import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;

import kkt.KkmDriver;

/**
 * Writes one cashier slot of the KKT with the given id. The CashierInfo written comes back as the
 * result, so the screen can rename that slot.
 */
public class SetCashierTask extends KktTask<CashierInfo> {

    private final CashierInfo cashier;

    public SetCashierTask(String kktId, CashierInfo cashier) {
        super(kktId);
        this.cashier = cashier;
    }

    @Override
    public CashierInfo execute(KkmDriver kktDevice) {
        return kktDevice.setCashier(cashier);
    }
}
