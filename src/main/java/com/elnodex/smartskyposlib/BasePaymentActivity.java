/*
 * Runs one pay, cancel or refund request against a payment service bound in another package, then
 * hands its outcome back to the caller through the activity result. onCreate reads the params and
 * type from the launching intent and binds to the service. Once connected, the activity registers
 * a state callback and starts the transaction at once if the service already reports READY, or
 * later when the callback reports READY. The blocking remote call runs on a private HandlerThread,
 * after which the subclass's showResult runs and the activity finishes with the result. The
 * volatile flags are shared by that worker, binder threads and the UI thread.
 */
package com.elnodex.smartskyposlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import pos.TransactionParams;
import pos.TransactionResult;

public abstract class BasePaymentActivity extends Activity {

    private static final String TAG = "b";

    /**
     * True from the start of the remote call until it returns, fails or is aborted; while it is
     * set, finish() does nothing.
     */
    private volatile boolean paymentInProgress = false;
    private volatile boolean cancelled = false;
    /**
     * Set once a transaction has been posted, so READY reported by both the connection and the
     * callback starts at most one transaction.
     */
    private volatile boolean started = false;

    protected TransactionParams transactionParams;

    SmartSkyPosService service;

    private boolean bound = false;

    Handler handler;

    /**
     * Worker whose looper backs handler; started in onCreate and quit in onDestroy.
     */
    HandlerThread workerThread = new HandlerThread(BasePaymentActivity.class.getSimpleName() + "_handlerThread");

    private void bindPaymentService() {
        Log.i(TAG, "bindService");
        Intent intent = new Intent("com.elnodex.smartskypos.ISmartSkyPos");
        intent.setPackage("com.elnodex.smartskypos");
        // Set here so onDestroy knows it must call unbindService.
        bound = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = SmartSkyPosService.SmartSkyPosStub.asInterface(iBinder);
            handleConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so onDestroy skips unregistering the callback on a dead connection.
            service = null;
        }
    };

    private void handleConnected() {
        Log.i(TAG, "onConnected");
        try {
            // Registering before reading the state means a READY reported after getState still
            // reaches the callback; both paths go through startTransaction, which runs once.
            service.registerCallback(stateCallback);
            int state = service.getState();
            Log.i(TAG, "state " + state);
            if (state == State.READY.getCode()) {
                startTransaction();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // Any binder failure during setup ends the activity with RESULT_OK and no result data.
            abortAndFinish();
        }
    }

    /**
     * Synchronized because it is entered from the connection callback on the main thread and from
     * stateCallback on a binder thread.
     */
    private synchronized void startTransaction() {
        Log.i(TAG, "onReady");
        if (paymentInProgress) {
            return;
        }

        if (started) {
            return;
        }

        started = true;

        paymentInProgress = true;
        // pay, cancel and refund block until the service answers, so they run on the worker
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "start payment");
                try {
                    TransactionResult result;
                    // transactionType 0, 1 and 2 select pay, cancel and refund, as set in
                    // onCreate.
                    if (transactionType == 0) {
                        result = service.pay(transactionParams);
                    } else if (transactionType == 1) {
                        result = service.cancel(transactionParams);
                    } else if (transactionType == 2) {
                        result = service.refund(transactionParams);
                    } else {
                        setResult(Activity.RESULT_OK);
                        finish();
                        return;
                    }
                    // showResult runs first on this worker thread, so any delay it adds postpones
                    // finishing; paymentInProgress must be cleared before finishWithResult,
                    // because finish() is ignored while it is set.
                    showResult(result);
                    paymentInProgress = false;
                    finishWithResult(result);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    paymentInProgress = false;
                    setResult(Activity.RESULT_OK);
                    finish();
                }

            }
        });


    }

    private void abortAndFinish() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * The result travels back under the extra key "transactionResult", always with RESULT_OK.
     */
    private void finishWithResult(TransactionResult result) {
        Intent data = new Intent();
        data.putExtra("transactionResult", result);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void finish() {
        // Finish requests made while a transaction is in flight are dropped, including those from
        // abortAndFinish on an ERROR state.
        if (paymentInProgress) {
            return;
        }
        super.finish();
    }

    /**
     * The abort is a blocking binder call, so it runs on a new thread. paymentInProgress is
     * cleared only when the service reports the abort was accepted, and the activity is not
     * finished here.
     */
    protected void cancelPayment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cancelled = service.abort();
                    if (cancelled) {
                        paymentInProgress = false;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 0 = payment, 1 = cancel, 2 = refund
    protected int transactionType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workerThread.start();
        handler = new Handler(workerThread.getLooper());

        Intent intent = getIntent();
        if (intent == null) {
            abortAndFinish();
            return;
        }
        TransactionParams transactionParams = intent.getParcelableExtra("transactionParams");
        String transactionType = intent.getStringExtra("type");
        if (transactionType != null) {
            // Type matching ignores case; a missing or unknown type falls back to payment (0).
            transactionType = transactionType.toLowerCase();
        }
        if ("payment".equals(transactionType)) {
            this.transactionType = 0;
        } else if ("cancel".equals(transactionType)) {
            this.transactionType = 1;
        } else if ("refund".equals(transactionType)) {
            this.transactionType = 2;
        } else {
            this.transactionType = 0;
        }
        // Without params there is nothing to send, so the activity finishes before binding.
        if (transactionParams == null) {
            abortAndFinish();
            return;
        }

        this.transactionParams = transactionParams;

        bindPaymentService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker looper; messages not yet run are dropped.
        workerThread.quit();
        if (service != null) {
            try {
                service.unregisterCallback(stateCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (bound) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Called by the service on a binder thread for each state change. ERROR ends the activity and
     * READY starts the transaction, and every status is also passed to updateStatus on the UI
     * thread.
     */
    StateCallback.StateCallbackStub stateCallback = new StateCallback.StateCallbackStub() {
        @Override
        public void onStateChanged(final int status, final String msg) {
            Log.i(TAG, "onStateChanged " + status);
            if (status == State.ERROR.getCode()) {
                abortAndFinish();
            } else if (status == State.READY.getCode()) {
                startTransaction();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatus(status, msg);
                }
            });
        }
    };

    /**
     * Called on the UI thread with each state and message reported by the service.
     */
    abstract void updateStatus(int status, String msg);

    /**
     * Called on the worker thread with the service's result, before the activity finishes;
     * blocking here delays finishing.
     */
    abstract void showResult(TransactionResult result);
}
