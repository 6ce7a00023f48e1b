/*
 * Shows the outcome of closing a shift in an untitled dialog and lets the user retry or dismiss
 * it. The message text arrives as a sticky EventBus event, received only between onStart and
 * onStop, while clicks on the checkbox, retry and close buttons are throttled subscriptions held
 * by the fragment. The checkbox state travels with each retry into a new CloseShiftTask.
 */
package app.cardpay.azur;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;

import io.reactivex.functions.Consumer;

import app.database2.ReceiptDao;
import resources.R;
import app.task.CloseShiftTask;
import app.util.RxUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskResultDialogFragment extends RxDialogFragment {

    private TextView messageView;

    private TextView hintView;

    private CheckBox checkBox;

    private Button retryButton;

    private Button closeButton;

    private EventBus eventBus = EventBus.getDefault();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-title feature has to be requested before the window's content is set, which
        // happens after onCreateDialog returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_temination_result, container, false);

        messageView = rootView.findViewById(R.id.task_result);
        hintView = rootView.findViewById(R.id.hint);
        checkBox = rootView.findViewById(R.id.dontBotherMe);
        retryButton = rootView.findViewById(R.id.retry);
        closeButton = rootView.findViewById(R.id.ok);

        return rootView;
    }

    /**
     * Being sticky, a result posted before registration is still delivered when onStart registers.
     * Removing it keeps the same message from arriving again at the next start. A null message
     * leaves the view unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onExitTaskFinished(CloseShiftTask.MessageResult result) {
        EventBus.getDefault().removeStickyEvent(result);
        if (result.getMessage() != null) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(result.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        eventBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        eventBus.unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addDisposable(RxUtils.clicksThrottled(checkBox)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // Ticking or unticking the checkbox hides the message.
                        messageView.setVisibility(View.GONE);
                    }
                }));

        addDisposable(RxUtils.clicksThrottled(closeButton)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        dismiss();
                    }
                }));

        addDisposable(RxUtils.clicksThrottled(retryButton)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // Each retry starts a fresh task, passing the current checkbox state.
                        new CloseShiftTask(checkBox.isChecked()).start();
                    }
                }));

        addDisposable(RxUtils.clicksThrottled(view)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // Swallow clicks on the root view
                    }
                }));

        // Without a connection both the message and the checkbox are hidden.
        if (App.getInstance().getConnection() == null) {
            messageView.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }

        // The hint stays visible only while at least one receipt is open.
        if (new ReceiptDao().findOpen().isEmpty()) {
            hintView.setVisibility(View.GONE);
        }
    }
}
