/*
 * Runs doInBackground on the app's background executor and talks to the UI only through EventBus
 * sticky events. With notifyEnabled, a progress-show event precedes the work and a hide event
 * follows it whether or not it failed. A non-null result is then posted as a sticky event when
 * postResult is set. A failure is logged and rethrown to the executor after the hide event.
 * execute and start both simply call runAsync.
 */
package app.task;

import com.melrinia.cashdesk.mobile.application.App;

import ui.ProgressDialogFragment;
import app.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.util.AsyncExecutor;

public abstract class BaseAsyncTask<T> {

    /**
     * Also forwarded in the show event. The one-, two- and no-argument constructors set it to
     * true, which makes postProgress drop every update.
     */
    private  boolean silent;

    private String tag;

    protected boolean notifyEnabled;

    protected boolean postResult = true;

    public abstract T doInBackground() throws Exception;

    public BaseAsyncTask(boolean notifyEnabled, String tag, boolean silent) {
        this.notifyEnabled = notifyEnabled;
        this.tag = tag;
        this.silent = silent;
    }

    public BaseAsyncTask(boolean notifyEnabled, String tag) {
        this(notifyEnabled, tag, true);
    }

    public BaseAsyncTask(boolean notifyEnabled) {
        this(notifyEnabled, null);
    }

    public BaseAsyncTask() {
        this(true);
    }

    public void postProgress(int max, int progress) {
        if (notifyEnabled && !silent)
            EventBus.getDefault().post(new ProgressDialogFragment.ProgressUpdateEvent(max, progress));
    }

    public void execute() {
        runAsync();
    }

    public void start() {
        runAsync();
    }

    public void runAsync() {
        App.executeAsync(new AsyncExecutor.RunnableEx() {

            @Override
            public void run() throws Exception {
                if (notifyEnabled)
                    EventBus.getDefault().postSticky(new ProgressDialogFragment.ProgressShowEvent(tag, silent));

                Exception error = null;
                Object result = null;
                try {
                    result = doInBackground();
                } catch (Exception e) {
                    Logger.logThrowable(e);
                    error = e;
                }

                // Hide is posted before the rethrow so the progress dialog closes on failure too.
                if (notifyEnabled)
                    EventBus.getDefault().postSticky(ProgressDialogFragment.ProgressHideEvent.INSTANCE);

                if (error != null) {
                    throw error;
                }

                // Tasks returning Void give null and so post nothing here.
                if (result != null && postResult) {
                    EventBus.getDefault().postSticky(result);
                }
            }
        });
    }
}
