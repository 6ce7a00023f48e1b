/*
 * Hands a card payment to an external app through an intent action and turns that app's reply into
 * this activity's own result. onCreate reads the amount from the launching intent and starts the
 * payment at once. startPayment formats the amount and launches the external activity, and
 * onActivityResult takes the reply. On a success code the slip and transaction number go back to
 * the caller with RESULT_OK and the activity finishes. Otherwise the error is shown and the pay
 * button is offered again; clicking it clears the output and repeats the payment.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.logging.ServerLogger;

import app.resources.ResourceIds;
import app.resources.StringIds2;
import app.resources.ViewIds;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ui.BaseActivity;

public class DataphoneBluePadActivity extends BaseActivity {

    /**
     * Passed to startActivityForResult for payments; onActivityResult compares against it to
     * choose the log label.
     */
    public final static Integer PAYMENT_REQUEST_CODE = 200;
    /**
     * Compared in onActivityResult, where it selects the cancellation log label.
     */
    public static final Integer CANCELLATION_REQUEST_CODE = 400;

    private ServerLogger logger = ServerLogger.instance;
    private TextView outputView;
    private ProgressBar progressBar;
    private Button payButton;

    /**
     * Read from the "amount" extra in onCreate and passed to every startPayment call, including
     * retries from the pay button.
     */
    private BigDecimal amount;
    private boolean settlement;

    /**
     * Both "000" and "0" count as success; any other string, such as "00", and null fail.
     */
    private boolean isSuccessCode(String resultCode) {
        return "000".equals(resultCode)|| "0".equals(resultCode);
    }

    /**
     * The appended newline puts each message on its own line of the output view.
     */
    private void appendOutput(String message) {
        outputView.append(message + "\n");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The code is read only when both the intent and its extras exist; otherwise it stays
        // null, which the next check treats as a failed reply.
        String transactionResponseCode = data != null && data.getExtras() != null ? data.getStringExtra("transaction_response_code") : null;
        // A non-OK result, or a reply without a response code, only restores the pay button and
        // writes no message, so the activity stays open for a retry.
        if (resultCode != RESULT_OK || transactionResponseCode == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    payButton.setVisibility(View.VISIBLE);
                }
            });
            return;
        }
        // Logging only; both request codes then go through the same success check below.
        if (requestCode == PAYMENT_REQUEST_CODE) {
            logger.info("BluePad-50 payment << " + transactionResponseCode);
            logger.info("BluePad-50 payment << slip=" + data.getStringExtra("slip"));
        } else if (requestCode == CANCELLATION_REQUEST_CODE) {
            logger.info("BluePad-50 cancellation << " + transactionResponseCode);
            logger.info("BluePad-50 cancellation << slip=" + data.getStringExtra("slip"));
        }
        // The external "slip" and "transaction_number" extras are copied as "slip" and
        // "transactionId" for the caller before the activity closes.
        if (isSuccessCode(transactionResponseCode)) {
            logger.info("BluePad-50 transaction_response_code << " + transactionResponseCode + "\n" + data.getStringExtra("slip"));
            Intent blueIntent = new Intent();
            blueIntent.putExtra("slip", data.getStringExtra("slip"));
            blueIntent.putExtra("transactionId",data.getStringExtra("transaction_number"));
            setResult(RESULT_OK, blueIntent);
            finish();
        } else {
            // A missing description is concatenated as the text "null" in the log and on screen.
            String errorDescription = data.getStringExtra("error_description");
            logger.info("BluePad-50 transaction_response_code << " + transactionResponseCode + ": " + errorDescription);
            appendOutput("Ошибка " + transactionResponseCode + " (" + errorDescription + ")");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    payButton.setVisibility(View.VISIBLE);
                }
            });
        }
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
        // Requires the launching intent to carry extras with a BigDecimal under "amount";
        // otherwise the cast or the bundle access fails.
        amount = (BigDecimal)bundle.get("amount");
        settlement = bundle.getBoolean("settlement", false);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.GONE);
                // Clears the previous error text so only the new attempt's output shows.
                outputView.getEditableText().clear();
                startPayment(amount);
            }
        });
        // The first payment starts on creation without a click; the button is offered only after a
        // failed or cancelled reply.
        startPayment(amount);
    }

    public void startPayment(BigDecimal amount) {
        logger.info("BluePad-50 >> payment amount=" + amount);
        try {
            // English symbols force a dot as decimal separator on any device locale, and "0.00"
            // always gives two decimals, e.g. 12.5 becomes "12.50" and 0.5 becomes "0.50".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
            String amountString = new DecimalFormat("0.00", symbols).format(amount);
            Intent blueIntent = new Intent("com.sccp.gpb.emv.MAKE_PAYMENT");
            blueIntent.putExtra("amount", amountString);
            // Tells the receiving app which package asked for the payment.
            blueIntent.putExtra("source", getApplication().getPackageName());
            // отправляем на выполнение операции в банк, ответную информацию обрабатываем в onActivityResult()
            startActivityForResult(blueIntent, PAYMENT_REQUEST_CODE);
            return;
        } catch (Exception e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

}
