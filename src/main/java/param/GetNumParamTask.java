package param;

import app.kkt.settings.AtolKkt;
import app.kkt.stub.UnsupportedKktException;
import app.task.KktTask;
import kkt.KkmDriver;

/**
 * Reads a numeric programming parameter of an ATOL register. Other registers have no such
 * parameters and fail as not supported.
 */
public class GetNumParamTask extends KktTask<GetNumParamTask.NumParamResult> {

    /**
     * The value read, as the register gives it.
     */
    public static class NumParamResult {

        private final Double value;

        public NumParamResult(Double value) {
            this.value = value;
        }

        public Double getValue() {
            return value;
        }
    }

    private final int number;

    public GetNumParamTask(String kktId, int number) {
        super(kktId);
        this.number = number;
    }

    @Override
    public NumParamResult execute(KkmDriver driver) throws Exception {
        if (!(driver instanceof AtolKkt)) {
            throw new UnsupportedKktException();
        }
        return new NumParamResult(((AtolKkt) driver).getValue(number));
    }
}
