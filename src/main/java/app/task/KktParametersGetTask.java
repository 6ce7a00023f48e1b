/*
 * Returns the cash register's current parameters as read through the driver that KktTask passes
 * in.
 */
package app.task;

import com.melrinia.cashdesk.mobile.models.KktParametersInfo;

import kkt.KkmDriver;

public class KktParametersGetTask extends KktTask<KktParametersInfo> {

    @Override
    public KktParametersInfo execute(KkmDriver kkt) {
        return kkt.getParameters();
    }
}
