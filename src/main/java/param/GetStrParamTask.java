package param;

import app.kkt.settings.AtolKkt;
import app.kkt.stub.UnsupportedKktException;
import app.task.KktTask;
import kkt.KkmDriver;

/**
 * Reads a text programming parameter (caption) of an ATOL register. Other registers have no such
 * parameters and fail as not supported.
 */
public class GetStrParamTask extends KktTask<GetStrParamTask.StrParamResult> {

    /**
     * The text read from the register.
     */
    public static class StrParamResult {

        private final String value;

        public StrParamResult(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final int number;

    public GetStrParamTask(String kktId, int number) {
        super(kktId);
        this.number = number;
    }

    @Override
    public StrParamResult execute(KkmDriver driver) throws Exception {
        if (!(driver instanceof AtolKkt)) {
            throw new UnsupportedKktException();
        }
        return new StrParamResult(((AtolKkt) driver).getCaption(number));
    }
}
