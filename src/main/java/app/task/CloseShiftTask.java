/*
 * Closes the connection to the cash register, optionally closing the shift on it first, and
 * reports a failure as a text message. Nothing happens when App has no KKM session. With
 * checkReport set, ShiftCloseTask runs synchronously on this thread and the connection is closed
 * only after it succeeds.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;

import app.util.Logger;

public class CloseShiftTask extends BaseAsyncTask<CloseShiftTask.MessageResult> {

    private final boolean checkReport;

    /**
     * The needOpen argument is stored as checkReport and decides whether a shift close runs before
     * disconnecting; true is also passed to BaseAsyncTask.
     */
    public CloseShiftTask(boolean needOpen) {
        super(true);
        this.checkReport = needOpen;
    }

    @Override
    public MessageResult doInBackground() {
        MessageResult result = new MessageResult();
        if (App.getKkmSession() != null) {
            // ShiftCloseTask runs first. If it throws, the connection is left open and the message
            // carries the error.
            if (this.checkReport) {
                try {
                    new ShiftCloseTask().doInBackground();
                    App.closeConnection();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                    result.setMessage(e.getMessage());
                }
            } else {
                App.closeConnection();
            }
        }
        return result;
    }

    /**
     * A null message means no error was caught, including the case where no session existed.
     */
    public static class MessageResult {
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
