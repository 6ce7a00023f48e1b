/*
 * Runs a single card sale, or a settlement when the flag is set, through an SDK transaction API,
 * and shows the outcome in a text view. onCreate reads the extras, builds the API and calls
 * onConnected. onConnected runs startPayment on a background executor, and sendRequest passes the
 * built request to doTrans. The answer arrives through onActivityResult, where handleResult logs
 * the response and checks its code. On approval it returns the transaction id (sales only) and
 * finishes. On a decline it shows a retry button, which clears the output and runs the same path
 * again.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melrinia.cashdesk.mobile.R;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.CardPaySystemType;
import com.melrinia.cashdesk.mobile.models.GaltatraSettings;

import app.logging.ServerLogger;

import java.math.BigDecimal;

import app.util.MoneyMath;

import ui.BaseActivity;

import ru.galtatra.opensdk.BaseRequest;
import ru.galtatra.opensdk.ITransAPI;
import ru.galtatra.opensdk.SaleMsg;
import ru.galtatra.opensdk.SettleMsg;
import ru.galtatra.opensdk.TransAPIFactory;
import ru.galtatra.opensdk.TransResponse;

/**
 * Runs one sale or, when the "settlement" extra is true, one settlement through the GALTATRA SDK. The
 * SDK's answer comes back through onActivityResult.
 */
public class GaltatraRpcPaymentActivity extends BaseActivity
{
    private TextView outputView;
    private ProgressBar progressBar;
    /**
     * Read from the "amount" extra; only the sale branch uses it, so a settlement may start
     * without one.
     */
    private BigDecimal amount;
    private boolean settlement;
    private Button retryButton;

    /**
     * Created once in onCreate; the same instance both starts transactions and decodes their
     * results in handleResult.
     */
    private ITransAPI transAPI;

    /**
     * Runs on the executor thread. Any Throwable, checked or not, is rethrown there as a
     * RuntimeException, so nothing is shown in the output for it.
     */
    private void startPayment()
    {
        try {
            if (this.settlement) {
                SettleMsg.Request req = new SettleMsg.Request();
                sendRequest(req);
            } else {
                ServerLogger.instance.write("GALTATRA start payment " + this.amount);

                // Only a sale carries an amount and currency; the settlement request above is sent
                // with no fields set.
                SaleMsg.Request req = new SaleMsg.Request();
                req.setAmount(MoneyMath.toMinorUnits(this.amount));
                req.setCurrencyCode(GaltatraSettings.CURRENCY_RUB);

                sendRequest(req);
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts the UI back into its waiting state and clears old messages before running the whole
     * flow again.
     */
    private void onRetryClick(View view) {
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);

        outputView.getEditableText().clear();

        onConnected();
    }

    private void appendLine(String line)
    {
        outputView.append(line + "\n");
    }

    /**
     * Replaces the output with a centred, coloured verdict line. On approval the earlier messages
     * are dropped. On a decline they are kept below the verdict and the retry button appears.
     */
    private void showResult(boolean result)
    {
        if (result) {
            SpannableString ss = new SpannableString("\nОДОБРЕНО\n");
            ss.setSpan(new ForegroundColorSpan(
                    ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.colorApproved)),
                    0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            outputView.setText(ss);

            progressBar.setVisibility(View.GONE);
        } else {
            SpannableString ss = new SpannableString("\nОТКАЗАНО\n");
            ss.setSpan(new ForegroundColorSpan(
                    ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.colorDeclined)),
                    0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                    0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Copied before setText overwrites it, so the verdict ends up on top with the earlier
            // log appended under it.
            String s = outputView.getText().toString();
            outputView.setText(ss);
            outputView.append(s);

            progressBar.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the executor thread. When doTrans returns false, the error line and then the
     * declined view are posted to the UI thread in that order, so the text that showResult copies
     * already holds the error.
     */
    private void sendRequest(BaseRequest request)
    {
        ServerLogger.instance.write("GALTATRA request " + request.toLog());

        if (!transAPI.doTrans(request)) {
            showError("Невозможно запустить транзакцию");
            runOnUiThread(() -> showResult(false));
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        // Only request code 100 goes to handleResult; any other code is passed on to the base
        // activity.
        switch (reqCode) {
            case 100:
                handleResult(reqCode, resCode, data);
                break;

            default:
                super.onActivityResult(reqCode, resCode, data);
        }
    }

    /**
     * Shared entry point for onCreate and the retry button; it keeps the SDK call off the UI
     * thread.
     */
    public void onConnected() {
        App.executeAsync(() -> startPayment());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_receipt_printer);

        setupToolbarWithSubtitle(CardPaySystemType.GALTATRA.name, null, true);

        getLayoutInflater().inflate(R.layout.view_galtatra_rpc, (ViewGroup)findViewById(R.id.llViewContainer));

        outputView = (TextView)findViewById(R.id.tvOutput);
        progressBar = (ProgressBar)findViewById(R.id.pbProgress);
        retryButton = (Button)findViewById(R.id.buRetry);

        // The intent must carry extras, or this throws; settlement defaults to false when the key
        // is absent.
        Bundle extras = getIntent().getExtras();
        amount = (BigDecimal)extras.get("amount");
        settlement =  extras.getBoolean("settlement", false);

        // Must be set before onConnected below, because the background task reaches
        // transAPI.doTrans.
        this.transAPI = TransAPIFactory.createTransAPI(this);

        retryButton.setOnClickListener(view -> onRetryClick(view));

        onConnected();
    }

    /**
     * Posts to the UI thread so the executor thread can call it. From handleResult, which runs on
     * the UI thread, the append happens at once.
     */
    public void showError(String message) {
        runOnUiThread(() -> {
            appendLine(message);
        });
    }

    /**
     * A response code of 0 is the only approval. For a sale the transaction id is returned with
     * RESULT_OK. A settlement finishes without calling setResult, so the caller receives Android's
     * default RESULT_CANCELED. Any other code leaves the activity open with the retry button.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        ServerLogger.instance.write("GALTATRA response reqC=" + requestCode + " resC=" + resultCode);

        TransResponse response = (TransResponse) transAPI.onResult(requestCode, resultCode, data);
        int code = response.getRspCode();

        ServerLogger.instance.write("GALTATRA response " + response.toLog());

        if (code != 0) {
            showError("Транзакция отклонена (" + code + "): " + response.getRspMsg());
            showResult(false);
        } else {
            showResult(true);

            if (!settlement) {
                Intent intent = new Intent();
                intent.putExtra("transactionId", response.getTransactionId());
                setResult(RESULT_OK, intent);
            }

            finish();
        }
    }
}
