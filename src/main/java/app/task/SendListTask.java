package app.task;

import app.util.Logger;

import java.util.List;

import kkt.KkmDriver;

/**
 * Prints text lines, such as a bank slip, on the current or default KKT. A failed print does not
 * fail the task: FlagResult says whether the lines were printed, so the caller can print them
 * another way.
 */
public class SendListTask extends KktTask<SendListTask.FlagResult> {

    private final List<String> lines;

    public SendListTask(List<String> lines) {
        this.lines = lines;
    }

    @Override
    public FlagResult execute(KkmDriver kktDevice) {
        try {
            kktDevice.printText(lines);
            return new FlagResult(true);
        } catch (Exception e) {
            Logger.logThrowable(e);
            return new FlagResult(false);
        }
    }

    public static class FlagResult {
        private final boolean success;

        public FlagResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
