/*
 * Runs a card payment or a settlement through a GpbClient connection on a background thread and
 * reports results on the UI thread. onCreate reads the amount and the settlement flag, then
 * creates the client with this activity as listener; the pay button calls onConnected again to
 * retry. Both branches first poll up to ten seconds for the client field, and the payment branch
 * also arms a 330-second timer that only writes a timeout message. A "000" result returns a built
 * slip and a reference/invoice transaction id to the caller; other results and remote errors show
 * a message and restore the pay button. onDestroy cancels the timer and unbinds the client.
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
import com.melrinia.cashdesk.mobile.views.cp.dataphone.GpbClient;

import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.util.SnackbarUtils;

import org.greenrobot.eventbus.util.AsyncExecutor;

import ui.BaseActivity;

public class DataphoneGpbActivity extends BaseActivity implements GpbClient.Listener {

    private TextView outputView;
    private ProgressBar progressBar;
    private Button payButton;

    private BigDecimal amount;
    private boolean settlement;

    /**
     * Holds the current timeout timer or null; scheduleTimeout and cancelTimeout keep at most one
     * alive.
     */
    private Timer timeoutTimer;

    private void scheduleTimeout() {
        // Cancelling first makes a retry replace the old timer instead of adding a second one.
        cancelTimeout();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread and only posts a message; it does not stop the
                // pay call that may still be pending.
                onOperationStatus("Таймаут ожидания ответа от банковского приложения");
            }
        }, 330 * 1000);
    }

    /**
     * Fields that are always printed show "null" when absent, while amount, tid, mid, the merchant
     * fields and date are left out when null. Blank lines then precede two signature lines, first
     * the customer's, then the cashier's.
     */
    private String buildSlip(Map payResult) {
        return "MASKED NUMBER: " + payResult.get("masked_number") + "\n" +
                "CARDHOLDER NAME: " + payResult.get("card_holder_name") + "\n" +
                "REFERENCE NUMBER: " + payResult.get("reference_number") + "\n" +
                "TRANSACTION NUMBER: " + payResult.get("transaction_number") + "\n" +
                (payResult.get("amount") != null ? "AMOUNT: " + payResult.get("amount") + "\n" : "") +
                (payResult.get("tid") != null ? "TID: " + payResult.get("tid") + "\n" : "") +
                (payResult.get("mid") != null ? "MID: " + payResult.get("mid") + "\n" : "") +
                "AID: " + payResult.get("aid") + "\n" +
                "TSI: " + payResult.get("tsi") + "\n" +
                "TVR: " + payResult.get("tvr") + "\n" +
                "CVM: " + payResult.get("cvm") + "\n" +
                "CVM RESULT: " + payResult.get("cvm_result") + " " + "\n" +
                (payResult.get("merchant_name") != null ? "MERCHANT_NAME: " + payResult.get("merchant_name") + "\n" : "") +
                (payResult.get("merchant_address") != null ? "MERCHANT_ADDRESS: " + payResult.get("merchant_address") + "\n" : "") +
                (payResult.get("merchant_tax") != null ? "MERCHANT_TAX: " + payResult.get("merchant_tax") + "\n" : "") +
                (payResult.get("date") != null ? "DATE: " + payResult.get("date") + "\n" : "") + " " + "\n" + " " + "\n" + " " + "\n" +
                "      ____________________      " + "\n" +
                "        подпись клиента        " + "\n" +
                " " + "\n" + " " + "\n" +
                "      ____________________      " + "\n" +
                "        подпись кассира        " + "\n";
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            // purge removes the cancelled task from the timer's queue; clearing the field makes a
            // later cancelTimeout a no-op.
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * Polls every 50 ms for up to 10 s until the dataphone field is non-null, so no remote call is
     * made without a client. When the time runs out, it posts the connection-timeout message and
     * returns false.
     */
    private boolean waitForConnection() {
        long waitingTimeout = System.currentTimeMillis() + 10 * 1000;
        while (System.currentTimeMillis() < waitingTimeout) {
            if (dataphone != null) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        onOperationStatus("Таймаут подключения к приложению эквайринга");
        return false;
    }

    @Override
    public void onOperationStatus(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outputView.append(msg + '\n');
            }
        });
    }

    @Override
    public void onConnected() {
        // Settlement waits for the client, fetches its settings, then runs reconcile and shows
        // either its error description or the success string as a short snackbar. The activity
        // stays open afterwards.
        if (settlement) {
            App.executeAsync(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() throws RemoteException {
                    if (!waitForConnection()) {
                        return;
                    }
                    dataphone.getSettings();
                    final Map reconcileResponse = dataphone.reconcile();
                    if (reconcileResponse.get("error_description") != null) {
                        SnackbarUtils.showShortSnackbar(DataphoneGpbActivity.this, (String) reconcileResponse.get("error_description"));
                    } else {
                        SnackbarUtils.showShortSnackbar(DataphoneGpbActivity.this, App.getInstance().getString( ResourceIds.settlementSuccess));
                    }
                }
            });
        } else {
            App.executeAsync(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() {
                    // The timer is armed before the connection wait, so both the wait and the
                    // blocking pay call count toward the 330 seconds.
                    scheduleTimeout();
                    if (!waitForConnection())  {
                        // Stopped here because this early return comes before the try, so the
                        // finally below does not run.
                        cancelTimeout();
                        return;
                    }
                    try {
                        // The amount goes as a double; every other argument is null.
                        final Map payResult = dataphone.pay(amount.doubleValue(), null, null, null, null, null, null, null, null, null);
                        String resultCode = (String) payResult.get("result_code");
                        // Only the exact code "000" counts as success; null or any other code
                        // takes the error branch.
                        if (resultCode != null && resultCode.equals("000")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent gpbIntent = new Intent();
                                    gpbIntent.putExtra("slip", buildSlip(payResult));
                                    // Joins the reference and invoice numbers with a slash, e.g.
                                    // "123" and "45" give "123/45"; a missing value prints as
                                    // "null".
                                    gpbIntent.putExtra("transactionId",payResult.get("reference_number") + "/" + payResult.get("invoice_number"));
                                    setResult(RESULT_OK, gpbIntent);
                                    finish();
                                }
                            });
                        } else {
                            // With a code, the message is the code followed by the description,
                            // e.g. "051 Declined"; without a code, only the description.
                            onOperationStatus(resultCode != null ? resultCode + " " + payResult.get("error_description") : (String) payResult.get("error_description"));
                            showPayButton();
                        }
                    } catch (RemoteException e) {
                        onOperationStatus(e.getMessage());
                        showPayButton();
                    } finally {
                        // Clears the timer after success, a failed code or a RemoteException
                        // alike.
                        cancelTimeout();
                    }
                }
            });
        }
    }

    /**
     * Hides the progress and offers the pay button again, on the UI thread.
     */
    private void showPayButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                payButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StringIds2.dataphoneActivity);
        setupToolbarWithSubtitle(getString(ResourceIds.dataphoneTitle), null, true);
        getLayoutInflater().inflate(StringIds2.dataphoneContent, (ViewGroup)findViewById(ViewIds.contentContainer));
        outputView = findViewById(ViewIds.outputView);
        progressBar = findViewById(ViewIds.progressBar);
        payButton = findViewById(ViewIds.payButton);
        Bundle bundle = getIntent().getExtras();
        amount = (BigDecimal)bundle.get("amount");
        settlement = bundle.getBoolean("settlement", false);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.GONE);
                outputView.getEditableText().clear();
                onConnected();
            }
        });
        // Sets the field that waitForConnection polls; onDestroy clears it again.
        dataphone = new GpbClient(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before unbinding, so no timeout message is posted once the
        // activity is destroyed.
        cancelTimeout();
        dataphone.unbind();
        dataphone = null;
    }

    private GpbClient dataphone;

}
