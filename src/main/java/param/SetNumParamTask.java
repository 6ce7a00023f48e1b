package param;

import app.kkt.settings.AtolKkt;
import app.kkt.stub.UnsupportedKktException;
import app.task.KktTask;
import kkt.KkmDriver;

/**
 * Writes a numeric programming parameter of an ATOL register and answers with the value read
 * back. Other registers have no such parameters and fail as not supported.
 */
public class SetNumParamTask extends KktTask<GetNumParamTask.NumParamResult> {

    private final int number;

    private final double value;

    public SetNumParamTask(String kktId, int number, double value) {
        super(kktId);
        this.number = number;
        this.value = value;
    }

    @Override
    public GetNumParamTask.NumParamResult execute(KkmDriver driver) throws Exception {
        if (!(driver instanceof AtolKkt)) {
            throw new UnsupportedKktException();
        }
        AtolKkt atol = (AtolKkt) driver;
        atol.setValue(number, value);
        return new GetNumParamTask.NumParamResult(atol.getValue(number));
    }
}
