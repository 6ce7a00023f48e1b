package app.task;

import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;

import java.util.List;

import kkt.KkmDriver;

/**
 * Reads the cashier slots stored in the KKT with the given id. The driver lists them through
 * findCashiers; with no name to search for, every slot comes back.
 */
public class ListCashiersTask extends KktTask<List<CashierInfo>> {

    public ListCashiersTask(String kktId) {
        super(kktId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CashierInfo> execute(KkmDriver kktDevice) {
        return (List<CashierInfo>) kktDevice.findCashiers(null);
    }
}
