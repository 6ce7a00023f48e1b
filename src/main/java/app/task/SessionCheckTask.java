/*
 * Resets the app state, waits one second, then reports whether any user is stored locally.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;

import app.database2.UserDao;

public class SessionCheckTask extends BaseAsyncTask<SessionCheckTask.BoolResult> {

    public SessionCheckTask() {
        super(false);
    }

    @Override
    public BoolResult doInBackground() throws Exception {
        App.getInstance().reset();
        Thread.sleep(1000);
        // value is true when UserDao reports at least one stored user, and false for an empty
        // store.
        return new BoolResult(!new UserDao().isEmpty());
    }

    public static class BoolResult {
        public boolean value;

        public BoolResult(boolean value) {
            this.value = value;
        }
    }

}
