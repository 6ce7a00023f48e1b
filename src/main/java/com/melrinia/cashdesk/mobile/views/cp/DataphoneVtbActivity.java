/*
 * Runs one card payment, or one settlement, through a VtbClient bound in onCreate and reports the
 * outcome to the calling screen. The amount and a settlement flag come from the starting intent.
 * The Listener callback onConnected picks the branch, and the retry button calls it again. The
 * work runs on App.executeAsync, and every view change is posted back with runOnUiThread.
 * timeoutTimer is shared between the worker and onDestroy, and dataphone is nulled on destroy,
 * which makes the worker's wait give up.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.views.cp.dataphone.VtbClient;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.util.SnackbarUtils;

import org.greenrobot.eventbus.util.AsyncExecutor;

import ui.BaseActivity;

public class DataphoneVtbActivity extends BaseActivity implements VtbClient.Listener {
    /**
     * One-shot watchdog for the payment call; it is replaced on each start and nulled on cancel.
     */
    private Timer timeoutTimer;
    /**
     * Set in onCreate and cleared in onDestroy; the payment branch polls it for non-null before
     * using it.
     */
    private VtbClient dataphone;
    private TextView logView;
    private ProgressBar progressBar;
    private Button retryButton;
    /**
     * Payment amount from the intent extras; it is converted to double only when pay is called.
     */
    private BigDecimal amount;
    /**
     * When true, onConnected reconciles and never calls pay.
     */
    private boolean settlement;

    /**
     * Cancels any earlier watchdog first, so at most one timer is pending per attempt.
     */
    private void startTimeoutTimer() {
        cancelTimeoutTimer();
        timeoutTimer = new Timer();
        // Fires once after 330000 ms (330 s) on the Timer's own thread; it only appends a line to
        // the log and does not stop the pending pay call.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onOperationStatus("Таймаут ожидания ответа от банковского приложения");
            }
        }, 330000);
    }

    /**
     * Builds a plain-text slip from the pay result map. The unconditional fields are appended even
     * when absent, and StringBuilder prints a missing value as "null".
     */
    private String buildSlip(Map params) {
        StringBuilder sb = new StringBuilder();
        sb.append("MASKED NUMBER: ").append(params.get("masked_number")).append("\n");
        sb.append("CARDHOLDER NAME: ").append(params.get("card_holder_name")).append("\n");
        sb.append("REFERENCE NUMBER: ").append(params.get("reference_number")).append("\n");
        sb.append("TRANSACTION NUMBER: ").append(params.get("transaction_number")).append("\n");
        // These fields appear only when the result map holds a non-null value for them.
        if (params.get("amount") != null) sb.append("AMOUNT: ").append(params.get("amount")).append("\n");
        if (params.get("tid") != null) sb.append("TID: ").append(params.get("tid")).append("\n");
        if (params.get("mid") != null) sb.append("MID: ").append(params.get("mid")).append("\n");
        sb.append("AID: ").append(params.get("aid")).append("\n");
        sb.append("TSI: ").append(params.get("tsi")).append("\n");
        sb.append("TVR: ").append(params.get("tvr")).append("\n");
        sb.append("CVM: ").append(params.get("cvm")).append("\n");
        sb.append("CVM RESULT: ").append(params.get("cvm_result")).append(" \n");
        if (params.get("merchant_name") != null) sb.append("MERCHANT_NAME: ").append(params.get("merchant_name")).append("\n");
        if (params.get("merchant_address") != null) sb.append("MERCHANT_ADDRESS: ").append(params.get("merchant_address")).append("\n");
        if (params.get("merchant_tax") != null) sb.append("MERCHANT_TAX: ").append(params.get("merchant_tax")).append("\n");
        if (params.get("date") != null) sb.append("DATE: ").append(params.get("date")).append("\n");
        // Blank padding, then two signature lines, one for the client and one for the cashier.
        sb.append(" \n")
                .append(" \n")
                .append(" \n")
                .append("      ____________________      \n")
                .append("        подпись клиента        \n")
                .append(" \n")
                .append(" \n")
                .append("      ____________________      \n")
                .append("        подпись кассира        \n");

        return sb.toString();
    }

    /**
     * Clears the reference after cancelling, so a later start or cancel sees no stale timer.
     */
    private void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * Polls every 50 ms for up to 10000 ms. It returns true once dataphone is non-null; otherwise
     * it logs a connection timeout and returns false.
     */
    private boolean waitForTerminal() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (dataphone != null) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the loop keeps waiting until the deadline.
                e.printStackTrace();
            }
        }
        onOperationStatus("Таймаут подключения к приложению эквайринга");
        return false;
    }

    /**
     * May be called from any thread, including the timer thread, so the append is posted to the UI
     * thread.
     */
    @Override
    public void onOperationStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.append(status + "\n");
            }
        });
    }

    @Override
    public void onConnected() {
        // Settlement branch: reads the terminal settings, then reconciles, and shows a snackbar
        // with either the error description or the settlement-done text.
        if (settlement) {
            App.executeAsync(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() throws RemoteException {
                    dataphone.getSettings();
                    Map res = dataphone.reconcile();
                    if (res.get("error_description") != null) {
                        SnackbarUtils.showShortSnackbar(DataphoneVtbActivity.this, (String) res.get("error_description"));
                    } else {
                        SnackbarUtils.showShortSnackbar(DataphoneVtbActivity.this, App.getInstance().getString(StringIds.settlementDone));
                    }
                }
            });
        } else {
            App.executeAsync(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() {
                    // The watchdog starts before the wait for the terminal, so the 10 s wait
                    // counts toward its 330 s.
                    startTimeoutTimer();
                    if (!waitForTerminal())
                        return;
                    try {
                        // Only the amount is passed; every other pay argument is null.
                        final Map res = dataphone.pay(amount.doubleValue(), null, null, null, null, null, null, null, null, null);
                        // Cancels the watchdog as soon as pay returns, whatever the result code.
                        cancelTimeoutTimer();

                        String resultCode = (String) res.get("result_code");
                        // Only result code "000" counts as success; a null or any other code takes
                        // the failure path.
                        if (resultCode != null && resultCode.equals("000")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent data = new Intent();
                                    data.putExtra("slip", buildSlip(res));
                                    // The transaction id joins the two numbers with a slash, so
                                    // reference "123" and invoice "45" give "123/45".
                                    data.putExtra("transactionId", res.get("reference_number") + "/" + res.get("invoice_number"));
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            });
                        } else {
                            // Logs the code with its description when a code exists, otherwise the
                            // description alone, then offers retry.
                            if (resultCode != null) {
                                onOperationStatus(resultCode + " " + res.get("error_description"));
                            } else {
                                onOperationStatus((String) res.get("error_description"));
                            }
                            showRetry();
                        }
                    } catch (RemoteException e) {
                        // The timer is cancelled and retry is offered before the RemoteException
                        // is rethrown as a RuntimeException to the async executor.
                        cancelTimeoutTimer();
                        showRetry();
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    /**
     * Hides the progress and offers the retry button again, on the UI thread.
     */
    private void showRetry() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityBase);
        setupToolbarWithSubtitle(getString(StringIds.vtbTitle), null, true);
        getLayoutInflater().inflate(LayoutIds.vtbContent, (ViewGroup) findViewById(ViewIds.contentContainer));
        logView = (TextView) findViewById(ViewIds.logText);
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        retryButton = (Button) findViewById(ViewIds.retryButton);
        // Expects the intent to carry extras; "amount" must be a BigDecimal, and "settlement"
        // defaults to false.
        Bundle extras = this.getIntent().getExtras();
        this.amount = (BigDecimal) extras.get("amount");
        this.settlement = extras.getBoolean("settlement", false);
        // Retry clears the log, shows progress and reruns onConnected on the same VtbClient,
        // starting a fresh watchdog.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                logView.getEditableText().clear();
                DataphoneVtbActivity.this.onConnected();
            }
        });
        // Created last, after the views and fields it uses are set; this activity is passed both
        // as the context and as the Listener.
        dataphone = new VtbClient(this, this);
    }

    @Override
    protected void onDestroy() {
        // Cancels the watchdog and unbinds the client, then nulls it, so a still-waiting payment
        // worker stops after its wait.
        super.onDestroy();
        cancelTimeoutTimer();
        dataphone.unbind();
        dataphone = null;
    }
}
