/*
 * Writes the given parameters to the cash register, then reads them back, so the result shows what
 * the device holds after the write, not just what was sent.
 */
package app.task;

import com.melrinia.cashdesk.mobile.models.KktParametersInfo;

import kkt.KkmDriver;

public class KktParametersSetTask extends KktTask<KktParametersInfo> {

    private KktParametersInfo parameters;

    public KktParametersSetTask(KktParametersInfo item) {
        parameters = item;
    }

    @Override
    public KktParametersInfo execute(KkmDriver kkt) {
        kkt.setParameters(parameters);
        KktParametersInfo item = kkt.getParameters();
        return item;
    }
}
