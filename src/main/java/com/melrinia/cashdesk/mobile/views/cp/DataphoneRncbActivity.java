/*
 * Runs a card payment or a settlement through a PaylibRncbClient on a background thread, posting
 * results and messages to the UI thread. onCreate reads the amount and the settlement flag, then
 * creates the client with this activity as listener; the pay button calls onConnected again to
 * retry. The worker tasks call the client directly, with no connection wait and no timer. In
 * payment mode a "000" result returns a built slip and a reference/invoice transaction id to the
 * caller; other results and remote errors show a message and restore the pay button. Settlement
 * runs a report, shows its outcome in a snackbar and then closes the activity.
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
import com.melrinia.cashdesk.mobile.views.cp.dataphone.PaylibRncbClient;

import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;

import java.math.BigDecimal;
import java.util.Map;

import app.util.SnackbarUtils;

import org.greenrobot.eventbus.util.AsyncExecutor;

import ui.BaseActivity;

public class DataphoneRncbActivity extends BaseActivity implements PaylibRncbClient.Listener {

    private TextView outputView;
    private ProgressBar progressBar;
    private Button payButton;

    /**
     * Created in onCreate and cleared in onDestroy after unbinding; the worker tasks use it as
     * soon as they run.
     */
    private PaylibRncbClient dataphone;

    private BigDecimal amount;
    private boolean settlement;

    /**
     * Fields that are always printed show "null" when absent, while amount, tid, mid, the merchant
     * fields and date are left out when null. Blank lines then precede signature lines for the
     * customer and then the cashier.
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

    @Override
    public void onOperationStatus(final String msg) {
        // Worker threads call this too, so the append is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outputView.append(msg + '\n');
            }
        });
    }

    @Override
    public void onConnected() {
        // Settlement fetches the settings, then calls getReport and shows either its error
        // description or a fixed success message.
        if (settlement) {
            App.executeAsync(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() throws RemoteException {
                    dataphone.getSettings();
                    Map getReportResult = dataphone.getReport();
                    if (getReportResult.get("error_description") != null) {
                        SnackbarUtils.showShortSnackbar(DataphoneRncbActivity.this, (String) getReportResult.get("error_description"));
                    } else {
                        SnackbarUtils.showShortSnackbar(DataphoneRncbActivity.this, "Сверка итогов успешно завершена");
                    }
                    // The activity closes whether the report succeeded or failed; a
                    // RemoteException leaves run before this point, so the activity stays open.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
        } else {
            App.executeAsync(new AsyncExecutor.RunnableEx() {
                @Override
                public void run() {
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
                                    Intent data = new Intent();
                                    data.putExtra("slip", buildSlip(payResult));
                                    // Joins the reference and invoice numbers with a slash, e.g.
                                    // "123" and "45" give "123/45"; a missing value prints as
                                    // "null".
                                    data.putExtra("transactionId",payResult.get("reference_number") + "/" + payResult.get("invoice_number"));
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            });
                        } else {
                            // With a code, the message is the code followed by the description;
                            // without a code, only the description.
                            onOperationStatus(resultCode != null ? resultCode + " " + payResult.get("error_description") : (String) payResult.get("error_description"));
                            showPayButton();
                        }
                    } catch (RemoteException e) {
                        // A remote failure shows its message and re-offers the pay button, the
                        // same as a declined code.
                        onOperationStatus(e.getMessage());
                        showPayButton();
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
        // Inflates rncbContent into the shared content container, where the other dataphone
        // screens here use dataphoneContent.
        getLayoutInflater().inflate(StringIds2.rncbContent, (ViewGroup)findViewById(ViewIds.contentContainer));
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
                // A retry re-enters onConnected directly, so the settlement flag decides again
                // which branch runs.
                onConnected();
            }
        });
        // Created after the views and extras are set, so listener callbacks find them in place.
        dataphone = new PaylibRncbClient(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the client connection and drops the reference when the activity is destroyed.
        dataphone.unbind();
        dataphone = null;
    }

}
