/*
 * Runs one card purchase or one batch close against an external acquiring app through bound AIDL
 * services. onCreate reads the extras, binds the payment, transaction-log and batch services, and
 * calls onConnected at once. On an executor thread, onConnected starts a 330-second timeout, polls
 * for the service fields that the connection callbacks fill in, and sends the request for the
 * first terminal id. Results come back through the listener stubs registered on connect. The
 * purchase listener finishes with a transaction id on success; on failure the retry button
 * appears. Retry, the permission callback and a fresh attempt all re-enter onConnected. onDestroy
 * cancels the timer, removes the payment listener and unbinds the services.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.app.Activity;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melrinia.cashdesk.mobile.R;
import com.melrinia.cashdesk.mobile.application.App;
import com.alnolix.service.batch.BatchCloseRequest;
import com.alnolix.service.batch.BatchService;
import com.alnolix.service.batch.OnBatchCloseResultListener;
import com.alnolix.service.payment.OnTransactionResultListener;
import com.alnolix.service.payment.PaymentData;
import com.alnolix.service.payment.PaymentService;
import com.alnolix.service.payment.TidInfo;
import com.alnolix.service.payment.TransactionRequest;
import com.alnolix.service.transactions.TransactionLogService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.SnackbarUtils;

import org.greenrobot.eventbus.util.AsyncExecutor;

import ui.BaseActivity;

/**
 * Runs one card purchase or, when the "settlement" extra is true, one batch close through the
 * services of the com.alnolix.aecr package. Progress and errors are appended to outputView.
 */
public class IngenicoAarActivity extends BaseActivity {

    private TextView outputView;
    private ProgressBar progressBar;
    private BigDecimal amount;
    private boolean settlement;
    /**
     * The three connections are kept so that onDestroy can unbind each one.
     */
    private ServiceConnection paymentConnection;
    private ServiceConnection transactionLogConnection;
    private ServiceConnection batchConnection;
    /**
     * Null until PaymentServiceConnection fills it, and null again after a disconnect;
     * waitForPaymentService polls it from the executor thread.
     */
    private PaymentService paymentService;
    /**
     * Assigned in bindServices during onCreate. Connection callbacks are delivered on the main
     * thread after onCreate returns, so this is already set when onServiceConnected registers it.
     */
    private OnTransactionResultListener.Stub transactionResultListener;
    private BatchService batchService;
    private OnBatchCloseResultListener.Stub batchCloseListener;
    private TransactionLogService transactionLogService;
    /**
     * The pending timeout, or null when none is scheduled.
     */
    private Timer timeoutTimer;
    private Button retryButton;

    /**
     * Cancels any earlier timer first, so at most one timeout is pending. 330000 ms is 5.5
     * minutes. When it fires it only updates the UI and appends a message; the request already
     * sent to the acquiring app is left as it is.
     */
    private void startTimeout()
    {
        cancelTimeout();

        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                });

                showMessage("Таймаут ожидания ответа от банковского приложения");
            }
        }, 330000L);
    }

    /**
     * bindService returns before any service is connected. The service fields are filled in later
     * by the connection classes below, which is why onConnected's task has to poll for them.
     */
    private void bindServices(Activity activity)
    {
        this.paymentConnection = new PaymentServiceConnection();
        Intent paymentServiceIntent = new Intent();
        paymentServiceIntent.setAction("com.alnolix.service.payment.PAYMENT_SERVICE");
        paymentServiceIntent.setPackage("com.alnolix.aecr");
        activity.bindService(paymentServiceIntent, this.paymentConnection, Context.BIND_AUTO_CREATE);

        this.transactionLogConnection = new TransactionLogServiceConnection();
        Intent transactionLogServiceIntent = new Intent();
        transactionLogServiceIntent.setAction("com.alnolix.service.transactions.TRANSACTION_LOG_SERVICE");
        transactionLogServiceIntent.setPackage("com.alnolix.aecr");
        activity.bindService(transactionLogServiceIntent, this.transactionLogConnection, Context.BIND_AUTO_CREATE);

        this.batchConnection = new BatchServiceConnection();
        Intent batchServiceIntent = new Intent();
        batchServiceIntent.setAction("com.alnolix.service.batch.BATCH_SERVICE");
        batchServiceIntent.setPackage("com.alnolix.aecr");
        activity.bindService(batchServiceIntent, this.batchConnection, Context.BIND_AUTO_CREATE);

        this.transactionResultListener = new TransactionResultListener();

        this.batchCloseListener = new BatchCloseListener();
    }

    /**
     * Safe to call repeatedly: it does nothing when no timer is pending and clears the field after
     * cancelling.
     */
    private void cancelTimeout()
    {
        if (timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * Cancelling the timer here stops a pending timeout from firing later and appending its
     * message on top of a failure already shown.
     */
    private void showRetry()
    {
        cancelTimeout();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Blocks its caller in 50 ms steps for up to 5000 ms. It must run off the main thread, because
     * the connection callbacks that set batchService are delivered there. An interrupt is only
     * printed and the loop goes on. On expiry it reports the failure, shows retry and returns
     * false.
     */
    private boolean waitForBatchService()
    {
        long timeout = System.currentTimeMillis() + 5000L;

        do {
            if (batchService != null) {
                return true;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (System.currentTimeMillis() < timeout);

        showMessage("Таймаут подключения к приложению эквайринга");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        });

        return false;
    }

    /**
     * Same polling as waitForBatchService, but for paymentService.
     */
    private boolean waitForPaymentService()
    {
        long timeout = System.currentTimeMillis() + 5000L;

        do {
            if (paymentService != null) {
                return true;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (System.currentTimeMillis() < timeout);

        showMessage("Таймаут подключения к приложению эквайринга");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        });

        return false;
    }

    /**
     * Posts the append to the UI thread, because callers include the executor, the timer thread
     * and binder callbacks.
     */
    public void showMessage(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outputView.append(message + "\n");
            }
        });
    }

    /**
     * Both branches start the timeout before waiting for services, so the 330-second window also
     * covers the connection wait.
     */
    public void onConnected() {
        if (settlement) {
            App.executeAsync(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() {
                    startTimeout();

                    // A batch close needs both services: the batch service to close and the
                    // payment service to read terminal ids. If the batch wait fails, the payment
                    // wait is skipped.
                    if (!waitForBatchService() || !waitForPaymentService())
                        return;

                    try {
                        List<TidInfo> tids = paymentService.getTids();

                        BatchCloseRequest request = new BatchCloseRequest();
                        // Only the first terminal returned by getTids is used.
                        request.setTid(tids.get(0).getTid());
                        request.setTypes(Collections.singleton("com.alnolix.payment.batch.type.BATCH"));
                        // The outcome arrives later in BatchCloseListener.onCompleted, which was
                        // registered when the batch service connected.
                        batchService.closeBatch(request);
                    } catch (RemoteException e) {
                        showMessage("Ошибка связи с приложением эквайринга: " + e.getMessage());
                        showRetry();
                    }
                }
            });
        } else {

            App.executeAsync(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() {
                    startTimeout();

                    try {
                        if (!waitForPaymentService())
                            return;

                        // A result of 0 is PERMISSION_GRANTED. requestPermissions is asynchronous,
                        // so the flow stops here and is started again from onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(IngenicoAarActivity.this,
                                "com.alnolix.payment.permission.MAKE_PAYMENT") != 0) {
                            // запросить разрешение у пользователя
                            ActivityCompat.requestPermissions(IngenicoAarActivity.this, new String[]{
                                    "com.alnolix.payment.permission.MAKE_PAYMENT"}, 1);
                            return;
                        }

                        // Same as the batch path: the first terminal from getTids is used for the
                        // purchase.
                        List<TidInfo> tids = paymentService.getTids();

                        TransactionRequest request = new TransactionRequest();
                        request.setAction("com.alnolix.payment.PURCHASE");
                        request.setAmount(amount);
                        request.setTid(tids.get(0).getTid());
                        request.setCurrency(Currency.getInstance("RUB"));
                        // The outcome arrives asynchronously in
                        // TransactionResultListener.onComplete, not as a return value.
                        paymentService.pay(request);
                    } catch (RemoteException e) {
                        showMessage("Ошибка связи с приложением эквайринга: " + e.getMessage());
                        showRetry();
                    }
                }
            });
        }
    }

    /**
     * The intent must carry extras, or this throws. bindServices runs before onConnected so that
     * the polling task has connections to wait for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_receipt_printer);

        setupToolbarWithSubtitle(getString(R.string.ingenico_app_title), null, true);

        getLayoutInflater().inflate(R.layout.view_ingenico, (ViewGroup)findViewById(R.id.llViewContainer));

        outputView = (TextView)findViewById(R.id.tvOutput);
        progressBar = (ProgressBar)findViewById(R.id.pbProgress);
        retryButton = (Button)findViewById(R.id.buRetry);

        Bundle extras = getIntent().getExtras();
        amount = (BigDecimal)extras.get("amount");
        settlement =  extras.getBoolean("settlement", false);

        // Resets the progress and retry state and clears the log, then runs the whole flow again,
        // including a new timeout.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);

                outputView.getEditableText().clear();

                onConnected();
            }
        });

        bindServices(this);
        onConnected();
    }

    /**
     * Request code 1 matches the requestPermissions call in onConnected. A grant restarts the
     * purchase flow. A denial, or an empty result when the dialog is dismissed, shows retry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                onConnected();
            } else {
                showRetry();
            }
        }
    }

    /**
     * All steps share one try block, so an exception at any step is printed and the steps after it
     * are not run.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try {
            cancelTimeout();
            if (this.paymentService != null) {
                this.paymentService.removeOnTransactionResultListener(transactionResultListener);
            }
            unbindService(this.paymentConnection);
            unbindService(this.transactionLogConnection);
            unbindService(this.batchConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the binder and registers the purchase result listener; any exception from that
     * registration is ignored.
     */
    private class PaymentServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            paymentService = PaymentService.Stub.asInterface(iBinder);

            try {
                paymentService.addOnTransactionResultListener(transactionResultListener);
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            paymentService = null;
        }
    }

    private class TransactionLogServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            transactionLogService = TransactionLogService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            transactionLogService = null;
        }
    }

    private class BatchServiceConnection implements ServiceConnection {
        /**
         * Wraps the binder and registers the batch-close listener; registration exceptions are
         * ignored as in PaymentServiceConnection.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            batchService = BatchService.Stub.asInterface(iBinder);

            try {
                batchService.addBatchCloseListener(batchCloseListener);
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            batchService = null;
        }
    }

    /**
     * Called by the remote service on a binder thread, which is why it only reaches the UI through
     * showMessage and showRetry.
     */
    private class TransactionResultListener extends OnTransactionResultListener.Stub {
        @Override
        public void onComplete(int resultCode, PaymentData paymentData) {
            switch (resultCode) {
                // Code 0 is the only success. Code 401 is ignored entirely: no message, no retry
                // button, and the timeout stays pending.
                case 0:
                    showMessage("Операция завершена");

                    Intent intent = new Intent();
                    // The transaction id joins the reference and the uuid with a slash; for
                    // example, reference "R1" and uuid "U1" give "R1/U1".
                    intent.putExtra("transactionId", paymentData.getTransactionReference() + "/" + paymentData.getUuid());
                    setResult(RESULT_OK, intent);
                    finish();

                    break;
                case 401:
                    break;
                default:
                    showMessage("Ошибка оплаты: " + resultCode);
                    showRetry();
                    break;
            }
        }
    }

    /**
     * On success it cancels the timeout, hides progress and shows a snackbar, but it neither sets
     * a result nor finishes, so the activity stays open.
     */
    private class BatchCloseListener extends OnBatchCloseResultListener.Stub {

        @Override
        public void onCompleted(int resultCode, List results) {
            // Only RESULT_OK (-1) is reported; any other code shows the retry button.
            if (resultCode == Activity.RESULT_OK) {
                cancelTimeout();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                SnackbarUtils.showShortSnackbar(IngenicoAarActivity.this, App.getInstance().getString(R.string.settlement_completed));
            } else {
                showRetry();
            }
        }
    }
}
