/*
 * Reads device information from the cash register through the driver that KktTask passes in,
 * either for a given kktId or with the no-argument constructor.
 */
package app.task;

import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;

import kkt.KkmDriver;

public class KktInfoTask extends KktTask<KktInfo> {

    public KktInfoTask(String kktId) {
        super(kktId);
    }

    public KktInfoTask() {}

    @Override
    public KktInfo execute(KkmDriver kkt) {
        return kkt.getInfo();
    }

}
