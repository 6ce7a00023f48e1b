/*
 * Runs one card payment or, when the "settlement" extra is true, one reconciliation through an
 * external UPOS service bound over AIDL, then returns to the caller. onCreate reads the extras and
 * binds. onServiceConnected registers a callback listener and starts the operation. The listener
 * prints each slip it receives through PrintSlipTask and reports the outcome back to the service;
 * on completion it returns the last slip as the "slip" result extra. Errors show the start button
 * again, and pressing it releases the old binding and binds afresh; the service, callback and slip
 * fields are shared between the main thread and binder callback threads.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.task.PrintSlipTask;
import app.task.KktTask;
import app.util.Logger;
import app.util.MoneyMath;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;

import ui.BaseActivity;

import ru.melrano.uposdroidclient.UposClientAidlInterface;
import ru.melrano.uposdroidclient.UposClientCallbackListener;

public class SberbankUposActivity extends BaseActivity {

    /**
     * Current binding; a new one replaces it on each start-button press, and releaseUposService
     * unbinds it.
     */
    private ServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected, and again after a disconnect or a start-button restart;
     * releaseUposService only unregisters the callback while this is set.
     */
    private UposClientAidlInterface uposService;
    /**
     * Kept so releaseUposService can unregister the same listener instance it registered.
     */
    private UposClientCallbackListener callbackListener;

    private ProgressBar progressBar;
    private Button startButton;
    private TextView outputView;

    /**
     * Payment sum from the "amount" extra; it is only read when settlement is false.
     */
    private BigDecimal amount;
    private boolean settlement;

    /**
     * Last slip text from onPrintCheck, possibly with its first line split off; sent back as the
     * "slip" extra on completion, and null if onPrintCheck never ran.
     */
    private String slip;
    /**
     * Outcome of the last slip print, as reported to the service through printCompleted.
     */
    private boolean printed;

    /**
     * Callbacks arrive off the main thread, so the text is appended on the UI thread; each call
     * adds one line.
     */
    private void appendLog(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outputView.append(text + "\n");
            }
        });
    }

    /**
     * Builds the listener and registers it with uposService, so uposService must already be set; a
     * RemoteException during registration is only printed.
     */
    private void registerCallback() {
        try {
            callbackListener = new UposClientCallbackListener.Stub() {

                // Returns RESULT_OK with the slip captured by onPrintCheck, then brings the task
                // to the front before finishing.
                @Override
                public void onTransactionCompleted(String s) throws RemoteException {
                    Intent intent = new Intent();
                    intent.putExtra("slip", slip);
                    setResult(RESULT_OK, intent);
                    bringToFront();
                    finish();
                }

                // Views may only be changed on the UI thread; the error leaves the start button
                // visible so the user can retry.
                @Override
                public void onTransactionError(int i, String s) throws RemoteException {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            startButton.setVisibility(View.VISIBLE);
                        }
                    });
                	// For code 5 and text "x" the log line reads "5: x".
                	appendLog(String.valueOf(i) + ": " + s);
                }

                // No result is set, so the caller receives Android's default RESULT_CANCELED with
                // no data.
                @Override
                public void onReconciliationCompleted() throws RemoteException {
                    bringToFront();
                    finish();
                }

                // Prints synchronously on the calling binder thread, then tells the service
                // whether printing succeeded. Any exception, including a failed cast of the print
                // result, reports false instead and shows the start button.
                @Override
                public void onPrintCheck(String text, int i) throws RemoteException {
                    try {
                        slip = text;
                        // Without a newline, indexOf returns -1, so the text is printed whole and
                        // trn stays null.
                        String trn = null;
                        // A first line longer than 100 characters is split off from the slip
                        if (slip.indexOf("\n") > 100) {
                            // The slip starts at the newline itself, so it keeps a leading line
                            // break; for example, a 120-character first line gives trn as
                            // characters 0 to 119 and slip from index 120.
                            slip = text.substring(text.indexOf("\n"));
                            trn = text.substring(0, text.indexOf("\n"));
                        }
                        KktTask.TaskResult taskResult = new PrintSlipTask(slip, trn).doInBackground();
                        // When i is greater than 1, the slip is printed a second time after a
                        // 5-second pause, and only that second result sets printed.
                        if (i > 1) {
                            Thread.sleep(5000);
                            taskResult = new PrintSlipTask(slip, trn).doInBackground();
                        }
                        printed = ((PrintSlipTask.BooleanResult)taskResult.getValue()).getValue();
                        // The service is told the outcome on every path; the catch block sends
                        // false.
                        uposService.printCompleted(printed);
                    }
                    catch (Exception ex) {
                        Logger.logThrowable(ex);
                        try {
                            uposService.printCompleted(false);
                        } catch (RemoteException e) { }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                startButton.setVisibility(View.VISIBLE);
                            }
                        });
                        appendLog(ex.getMessage());
                    }
                }
            };
            uposService.registerUposClientCallbackListener(callbackListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding callbacks arrive on the main thread; the callback is registered before the operation
     * starts, so events from that operation reach the listener.
     */
    private class UposServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            uposService = UposClientAidlInterface.Stub.asInterface(iBinder);
            registerCallback();
            try {
                if (!settlement) {
                    // The sum goes out as the string form of MoneyMath.toMinorUnits(amount), so
                    // amount must be non-null on this path.
                    String sum = String.valueOf(MoneyMath.toMinorUnits(amount));
                    uposService.startPayment(sum, "643", false);
                } else {
                    uposService.startReconciliation(false);
                }
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // While this is null, releaseUposService skips unregistering and only unbinds.
            uposService = null;
        }
    }

    private void bringToFront() {
        // Moves this activity's task to the foreground without counting it as a user action, so
        // this app's task is in front when the activity finishes.
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
    }

    /**
     * Binds with an explicit component plus an action; BIND_AUTO_CREATE starts the service if it
     * is not running, and onServiceConnected then starts the operation.
     */
    private void bindUposService(Activity parent) {
        serviceConnection = new UposServiceConnection();
        Intent it = new Intent("ru.melrano.uposdroidclient.UposClientAidlInterface");
        ComponentName componentName = new ComponentName("ru.melrano.uposdroidclient",
                "ru.melrano.uposdroidclient.aidl.UposClientAidlService");
        it.setComponent(componentName);
        parent.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_base);

        setupToolbarWithSubtitle(getString(StringIds.sberbank_upos_title), null, true);

        getLayoutInflater().inflate(LayoutIds.sberbank_upos_content, (ViewGroup)findViewById(ViewIds.content_container));
        outputView = (TextView)findViewById(ViewIds.log_text);

        progressBar = (ProgressBar)findViewById(ViewIds.progress_bar);
        startButton = (Button)findViewById(ViewIds.start_button);

        // getExtras must be non-null; "amount" is cast to BigDecimal and may be absent only when
        // settlement is true.
        Bundle extras = getIntent().getExtras();
        amount = (BigDecimal)extras.get("amount");
        settlement = extras.getBoolean("settlement", false);

        // Retry path: clears the log, drops the old binding and callback, and binds again, which
        // restarts the operation from onServiceConnected.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                outputView.getEditableText().clear();
                releaseUposService();
                // Cleared after the release, so nothing reads the old binder before the new
                // connection sets this field.
                uposService = null;
                bindUposService(SberbankUposActivity.this);
            }
        });

        // The first operation starts as soon as the screen is created, without a press of the
        // start button.
        bindUposService(SberbankUposActivity.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseUposService();
    }

    /**
     * Unregisters the callback, then unbinds. Each step has its own try, so a failure in the first
     * still lets the second run; errors, such as unbinding a connection that is not bound, are
     * only printed.
     */
    private void releaseUposService() {
        try {
            if (uposService != null) {
                uposService.unregisterUposClientCallbackListener(callbackListener);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            unbindService(serviceConnection);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
