/*
 * Supplies the payment screen for the base activity. It inflates the layout, shows the amount and
 * a cancel or payment title, and wires the cancel button to cancelPayment. It then switches
 * between waiting, progress and result views as state updates and the final result arrive.
 */
package com.elnodex.smartskyposlib;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import pos.Drawables;
import pos.Ids;
import pos.Layouts;
import pos.Strings;
import pos.TransactionResult;

public class SkyPaymentActivity extends BasePaymentActivity {

    ProgressBar progressBar;
    ImageView resultIcon;
    TextView statusText;
    TextView amountText;
    TextView titleText;
    ImageView waitingIcon;
    ImageButton cancelButton;
    ViewGroup rootView;

    @Override
    void updateStatus(int status, String msg) {
        // In CONNECTING and DATA_EXCHANGE the spinner replaces the waiting icon and the cancel
        // button is removed, so cancelling is offered only before those states; the message text
        // is updated for every status.
        if (status == State.CONNECTING.getCode() ||
                status == State.DATA_EXCHANGE.getCode()) {
            progressBar.setVisibility(View.VISIBLE);
            resultIcon.setVisibility(View.INVISIBLE);
            waitingIcon.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
        statusText.setText(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_payment);

        rootView = findViewById(Ids.payment_root);

        progressBar = findViewById(Ids.progress_bar);

        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        // Tints the indeterminate spinner drawable blue.
        DrawableCompat.setTint(progressDrawable, Color.BLUE);

        resultIcon = findViewById(Ids.result_icon);
        waitingIcon = findViewById(Ids.wait_icon);

        statusText = findViewById(Ids.status_text);
        amountText = findViewById(Ids.amount_text);
        titleText = findViewById(Ids.title);

        cancelButton = findViewById(Ids.cancel_button);

        // Formats the amount from the params into the amount string resource.
        amountText.setText(getString(Strings.amount, transactionParams.getAmount()));

        // Initial layout: waiting icon and cancel button shown, spinner hidden until a connecting
        // state arrives.
        progressBar.setVisibility(View.INVISIBLE);
        waitingIcon.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        // 1 = cancel transaction
        if (transactionType == 1) {
            titleText.setText(Strings.cancel_title);
        } else {
            titleText.setText(Strings.payment_title);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPayment();
            }
        });
    }

    @Override
    protected void showResult(final TransactionResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Animates the swap from spinner to result icon within rootView.
                TransitionManager.beginDelayedTransition(rootView);

                progressBar.setVisibility(View.INVISIBLE);

                // Response code "00" shows the success icon and text; any other code, null
                // included, shows the failure ones.
                if ("00".equals(result.getResponseCode())) {
                    resultIcon.setImageDrawable(getResources().getDrawable(Drawables.ic_success));
                    statusText.setText(Strings.payment_success);
                } else {
                    resultIcon.setImageDrawable(getResources().getDrawable(Drawables.ic_failed));
                    statusText.setText(Strings.payment_failed);
                }
                waitingIcon.setVisibility(View.INVISIBLE);
                resultIcon.setVisibility(View.VISIBLE);
            }
        });

        // With result status 0 the worker sleeps three seconds before the base class finishes,
        // keeping the result on screen; other statuses finish at once.
        if (result.getStatus() == 0) {
            SystemClock.sleep(3 * 1000L);
        }
    }
}
