package param;

import app.kkt.settings.AtolKkt;
import app.kkt.stub.UnsupportedKktException;
import app.task.KktTask;
import kkt.KkmDriver;

/**
 * Writes a text programming parameter (caption) of an ATOL register and answers with the text
 * read back. Other registers have no such parameters and fail as not supported.
 */
public class SetStrParamTask extends KktTask<GetStrParamTask.StrParamResult> {

    private final int number;

    private final String value;

    public SetStrParamTask(String kktId, int number, String value) {
        super(kktId);
        this.number = number;
        this.value = value;
    }

    @Override
    public GetStrParamTask.StrParamResult execute(KkmDriver driver) throws Exception {
        if (!(driver instanceof AtolKkt)) {
            throw new UnsupportedKktException();
        }
        AtolKkt atol = (AtolKkt) driver;
        atol.setCaption(number, value);
        return new GetStrParamTask.StrParamResult(atol.getCaption(number));
    }
}
