/*
 * Runs a card payment or a reconciliation through a bound external payment client service and
 * hands the outcome back to the calling screen. onCreate reads the amount and a settlement flag
 * and binds the service. Once the service connects, a callback listener is registered and the
 * operation starts. The listener's events print or keep the slip, stop the 330-second timeout,
 * bring this task to the front and finish. Only a completed transaction sets RESULT_OK, carrying
 * the slip and the pan value, and onDestroy stops the timeout, unregisters the listener and
 * unbinds.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.ViewGroup;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import print.jobs.TextPrintTask;

import app.util.MoneyMath;

import ui.BaseActivity;

import ru.melrano.uposdroidclient.UposClientAidlInterface;
import ru.melrano.uposdroidclient.UposClientCallbackListener;

public class SberbankRetailUposActivity extends BaseActivity {

    private BigDecimal amount;
    /**
     * When true, the service runs a reconciliation instead of a payment, and slips are printed
     * locally.
     */
    private boolean settlement;

    /**
     * Last slip text from onPrintCheck, with an over-long first line cut off; it is returned with
     * a completed transaction.
     */
    private String slip;

    private UposClientAidlInterface uposService;
    private ServiceConnection serviceConnection;
    private UposClientCallbackListener callbackListener;
    private Timer timer;

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityWithToolbar);
        setupToolbarWithSubtitle(getString(ResourceIds.sberbankUposTitle), null, true);
        getLayoutInflater().inflate(LayoutIds.sberbankUposContent, (ViewGroup) findViewById(ViewIds.contentContainer));

        Bundle bundle = getIntent().getExtras();
        amount = (BigDecimal) bundle.get("amount");
        // A missing settlement extra means a payment.
        settlement = bundle.getBoolean("settlement", false);

        bindUposService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped first, so the timeout task cannot fire after the screen is gone.
        stopTimer();

        try {
            // uposService is null if the connection never completed or was lost, and then there is
            // no listener registration to undo.
            if (uposService != null) {
                uposService.unregisterUposClientCallbackListener(callbackListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Unbinding a connection that is not bound throws, and the exception is only printed.
            unbindService(this.serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * The delay is 5 * 60 * 1000 + 30 * 1000 = 330000 ms, five and a half minutes. On expiry the
     * screen finishes without a result, as on an error, and calling this again restarts the
     * countdown.
     */
    private void startTimeout() {
        stopTimer();
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                bringAppToFront();
                finish();
            }
        }, 5 * 60 * 1000 + 30 * 1000);
    }

    private class UposServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // Converts the raw binder into the service's typed proxy, which all later
            // cross-process calls go through.
            uposService = UposClientAidlInterface.Stub.asInterface(binder);

            // The callback is registered before the operation starts so no event is missed, and
            // the timeout covers the whole operation. An operation whose callback could not be
            // registered is not started: its result would never arrive. Either failure closes the
            // screen with no result, as a transaction error does.
            startTimeout();
            try {
                registerCallback();
                if (!settlement) {
                    // The amount is sent as a decimal string of minor units computed by MoneyMath.
                    uposService.startPayment(Long.toString(MoneyMath.toMinorUnits(amount)), "643", false);
                } else {
                    uposService.startReconciliation(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                stopTimer();
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Only drops the proxy. The timeout keeps running, so a lost service still ends the
            // screen.
            uposService = null;
        }


    }


    /**
     * A registration failure is printed and rethrown, so onServiceConnected does not start the
     * operation.
     */
    private void registerCallback() throws RemoteException {

        try {


            callbackListener = new UposClientCallbackListener.Stub() {
                // Called by the service for each slip, with qty ignored. Every call ends by
                // confirming the print to the service, even when nothing is printed locally.
                @Override
                public void onPrintCheck(String slip, int qty) throws RemoteException {
                    SberbankRetailUposActivity.this.slip = slip;

                    String slipHeader = null;
                    // A first line longer than 100 characters is split off as a header. Example:
                    // if the first newline is at index 120, the header is characters 0 to 119 and
                    // the stored slip keeps the rest, starting at that newline. With no newline
                    // indexOf gives -1 and the slip is kept whole.
                    if (slip.indexOf("\n") > 100) {
                        SberbankRetailUposActivity.this.slip = slip.substring(slip.indexOf("\n"));
                        slipHeader = slip.substring(0, slip.indexOf("\n"));
                    }

                    // Only reconciliation slips are printed here. A payment slip goes back to the
                    // caller instead.
                    if (settlement) {
                        new TextPrintTask(SberbankRetailUposActivity.this.slip, slipHeader).runAsync();
                    }
                    uposService.printCompleted(true);
                }

                @Override
                public void onReconciliationCompleted() {
                    stopTimer();
                    bringAppToFront();
                    finish();
                }

                // Returns the last slip received before completion, and the pan value as
                // transactionId.
                @Override
                public void onTransactionCompleted(String pan) {
                    stopTimer();

                    Intent intent = new Intent();
                    intent.putExtra("slip", slip);
                    intent.putExtra("transactionId", pan);
                    setResult(RESULT_OK, intent);

                    bringAppToFront();
                    finish();
                }

                // No result is set, so the caller gets RESULT_CANCELED.
                @Override
                public void onTransactionError(int code, String description) {
                    stopTimer();
                    bringAppToFront();
                    finish();
                }
            };

            uposService.registerUposClientCallbackListener(callbackListener);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw e;
        }


    }

    /**
     * Returns this activity's task to the foreground before finishing, using moveTaskToFront,
     * which needs the REORDER_TASKS permission.
     */
    private void bringAppToFront() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
    }

    private void bindUposService(Activity activity) {
        this.serviceConnection = new UposServiceConnection();
        // Setting the service component makes the intent explicit. BIND_AUTO_CREATE starts the
        // service if it is not running, and onServiceConnected fires later on the main thread.
        Intent bindIntent = new Intent("ru.melrano.uposdroidclient.UposClientAidlInterface");
        ComponentName comp = new ComponentName("ru.melrano.uposdroidclient",
                "ru.melrano.uposdroidclient.aidl.UposClientAidlService");
        bindIntent.setComponent(comp);
        activity.bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

}
