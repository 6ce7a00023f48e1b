/*
 * Shows a dynamic payment QR code for the given amount and waits for the operation to settle,
 * returning a transaction id to the calling screen. onCreate reads the amount and JSON settings
 * from the intent extras and calls onConnected. onConnected builds the protocol client on a
 * background thread, registers the QR and, on success, renders the code and starts polling. A
 * timer task checks the status once a second and then either keeps waiting, shows the retry button
 * on failure, or sets RESULT_OK and finishes. The qrId and timer fields are shared by the UI
 * thread, the background executor and the timer thread, and clearing qrId makes any pending poll
 * return early.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.BuildType;
import com.melrinia.cashdesk.mobile.models.RaiffeisenSettings;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.raiffeisen.RaiffeisenProtocol;
import com.melrinia.cashdesk.raiffeisen.bean.QrPayment;
import com.melrinia.cashdesk.raiffeisen.bean.QrRefundResponse;
import com.melrinia.cashdesk.raiffeisen.bean.QrRegistrationResponse;
import com.melrinia.cashdesk.raiffeisen.bean.QrType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.logging.ServerLogger;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.util.AsyncExecutor;

import console.ConsoleLogger;

import ui.BaseActivity;

public class RaiffeisenActivity extends BaseActivity {

    /**
     * createProtocol picks between these two hosts from the settings' connection type: the test
     * host for DEBUG, the other host otherwise.
     */
    public static String productionUrl = "https://e-commerce.raiffeisen.ru/";
    public static String testUrl = "https://test.ecom.raiffeisen.ru/";

    private BigDecimal amount;

    private RaiffeisenProtocol protocol;

    /**
     * Id of the QR now being paid. It is set only after a successful registration and cleared once
     * an outcome is reached, which makes later polls return at once.
     */
    private String qrId;
    private Timer timer;

    private RaiffeisenSettings settings;
    /**
     * Makes polling query the refund status instead of the payment status, and changes which
     * statuses count as final: a refund already IN_PROGRESS counts as done.
     */
    private boolean refund;

    private TextView logView;
    private ProgressBar progressBar;
    private Button actionButton;
    private ImageView qrImage;

    /**
     * Builds a new client on every call, so each retry from onConnected gets a fresh one. Any
     * construction failure becomes a RuntimeException, which the caller's Throwable handler turns
     * into a log message and the retry button.
     */
    public void createProtocol() {
        try {
            protocol = new RaiffeisenProtocol(
                    settings.getConnectionType() == BuildType.DEBUG
                            ? testUrl
                            : productionUrl
                    , RaiffeisenActivity::logSecure
            );

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Passed to the protocol as its log sink. A line mentioning an auth header, password or token
     * is replaced whole by a mask, not partly redacted. The NETWORK_JOURNAL preference is read on
     * every call, so toggling it affects the next line.
     */
    private static void logSecure(String text) {
        if (text.contains("Authorization") || text.contains("password") || text.contains("access_token")) {
            text = "****** secrets ******";
        }

        if (PreferenceAccessor.getBool(BoolPref.NETWORK_JOURNAL)) {
            ServerLogger.instance.write(text);
        } else {
            ConsoleLogger.log(text);
        }
    }

    public void appendLog(String text) {
        // May be called from the executor or the timer thread, so the TextView is only changed on
        // the UI thread. Each text is followed by a newline.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.append(text + "\n");
            }
        });
    }

    /**
     * Registration runs off the UI thread because the protocol calls block on the network.
     */
    public void onConnected() {
        App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                try {
                    createProtocol();
                    // A random UUID is this registration's order reference, so a retry registers a
                    // new QR instead of reusing the old one.
                    QrRegistrationResponse registerResponse = protocol.register(
                            UUID.randomUUID().toString(),
                            new Date(),
                            QrType.QRDynamic, settings.getMerchantId(), amount);

                    // Only the exact code SUCCESS counts. Any other code is written to the log as
                    // the failure reason.
                    if (registerResponse.getCode().equals("SUCCESS")) {
                        qrId = registerResponse.getQrId();
                        // Rendering is queued as its own async job, so polling starts without
                        // waiting for the bitmap.
                        renderQrAsync(registerResponse.getPayload());
                        startStatusPolling();

                        appendLog("Покажите QR покупателю");
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (qrImage != null) {
                                    qrImage.setVisibility(View.GONE);
                                }
                                progressBar.setVisibility(View.GONE);
                                actionButton.setVisibility(View.VISIBLE);
                            }
                        });
                        appendLog(registerResponse.getCode());

                    }
                } catch (Throwable e) {
                    // Any failure, including network errors and the wrapped constructor exception,
                    // resets the screen so the user can retry.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (qrImage != null) {
                                qrImage.setVisibility(View.GONE);
                            }
                            progressBar.setVisibility(View.GONE);
                            actionButton.setVisibility(View.VISIBLE);
                        }
                    });
                    appendLog("Ошибка " + e.getMessage());
                    ServerLogger.instance.logThrowable(e);
                }
            }
        });

    }

    /**
     * Replaces any running timer, so a retry never leaves two pollers. The first check runs one
     * second after scheduling and then every second on the timer's own thread.
     */
    private void startStatusPolling() {
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // qrId is cleared when an outcome is reached, so a tick that is already queued
                    // does nothing.
                    if (qrId == null) {
                        return;
                    }

                    String code;
                    String status;
                    String orderId;
                    // A refund is looked up by the QR id, which also becomes the returned
                    // transaction id. A payment returns the order taken from the response.
                    if (refund) {
                        QrRefundResponse refundResponse = protocol.getRefund(settings.getSecretKey(), qrId);
                        code = refundResponse.getCode();
                        status = refundResponse.getRefundStatus();
                        orderId = qrId;
                    } else {
                        QrPayment paymentResponse = protocol.getQrPayment(settings.getSecretKey(), qrId);
                        code = paymentResponse.getCode();
                        status = paymentResponse.getPaymentStatus();
                        orderId = paymentResponse.getOrder();
                    }
                    // Statuses are tested in order, and the order matters: IN_PROGRESS keeps a
                    // payment waiting but lets a refund fall through to the success branch.
                    // Example: a refund status of IN_PROGRESS fails the first three tests and
                    // finishes with RESULT_OK, while the same status on a payment waits for the
                    // next tick.
                    if ("SUCCESS".equals(code)) {
                        if (status.contains("NO_INFO")) {
                            // no information yet
                        } else if ((refund) ? false : (status.contains("IN_PROGRESS"))) {
                            //not final stage for payment
                        } else if (status.contains("ERROR")||status.contains("DECLINED")) {
                            // Cleared before the UI update, so later ticks stop querying even
                            // before the timer is cancelled.
                            qrId = null;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // views are touched on the UI thread only
                                    if (qrImage != null) {
                                        qrImage.setVisibility(View.GONE);
                                    }
                                    progressBar.setVisibility(View.GONE);
                                    actionButton.setVisibility(View.VISIBLE);
                                }
                            });
                            appendLog("Ошибка выполнения операции\n" + status);
                            stopTimer();
                        } else if (status.equals("SUCCESS") || refund && (status.contains("IN_PROGRESS") || status.contains("COMPLETED"))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (qrImage != null) {
                                        qrImage.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);
                                        logView.setText("");
                                    }
                                }
                            });
                            appendLog("Операция завершена");
                            qrId = null;
                            stopTimer();
                            // The caller gets the id under the transactionId extra. setResult and
                            // finish are called here from the timer thread.
                            Intent intent = new Intent();
                            intent.putExtra("transactionId", orderId);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else {
                            //continue waiting
                        }
                    } else {
                        // A response code other than SUCCESS is a final failure. An IOException is
                        // not: it only logs and lets the next tick try again.
                        qrId = null;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // views are touched on the UI thread only
                                if (qrImage != null) {
                                    qrImage.setVisibility(View.GONE);
                                }
                                progressBar.setVisibility(View.GONE);
                                actionButton.setVisibility(View.VISIBLE);
                            }
                        });
                        appendLog("Ошибка выполнения операции\n" + status);
                        stopTimer();
                    }
                } catch (IOException e) {
                    // Network errors leave the timer running, so polling resumes a second later.
                    appendLog("Ошибка " + e.getMessage());
                    ServerLogger.instance.logThrowable(e);
                }

            }
        }, 1000, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The timer is stopped only when a protocol was created. Dropping the protocol
            // reference and stopping the timer ends polling for this screen.
            if (protocol != null) {
                protocol = null;
                stopTimer();
            }
        } catch (Throwable e) {
            ServerLogger.instance.logThrowable(e);
        }

    }

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared toolbar layout is set first, and this screen's content is then inflated into
        // its container before any view lookup.
        setContentView(LayoutIds.activityWithToolbar);
        setupToolbarWithSubtitle(getString(ResourceIds.raiffeisenTitle), null, true);

        getLayoutInflater().inflate(LayoutIds.raiffeisenContent, (ViewGroup) findViewById(ViewIds.contentContainer));
        logView = findViewById(ViewIds.logText);
        progressBar = findViewById(ViewIds.progressBar);
        actionButton = findViewById(ViewIds.retryButton);
        qrImage = findViewById(ViewIds.qrImage);

        Bundle bundle = getIntent().getExtras();
        // The caller must pass the amount as a serialized BigDecimal and the settings as a JSON
        // string. The extras bundle is assumed to be present.
        amount = (BigDecimal) bundle.get("amount");
        settings = RaiffeisenSettings.fromJson(bundle.getString("settings"));

        // Retry path: restores the progress state, clears the log and repeats the whole
        // registration.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                logView.getEditableText().clear();
                onConnected();
            }
        });
        // Registration starts as soon as the screen is created, without waiting for a button
        // press.
        onConnected();
    }

    /**
     * Synchronized because both the UI thread and the timer thread call it. cancel stops future
     * ticks and purge drops cancelled tasks from the queue.
     */
    private synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Must run on the UI thread, and renderQr posts it there.
     */
    private void showQrImage(Bitmap bitmap) {
        qrImage.setVisibility(View.VISIBLE);
        qrImage.setImageBitmap(bitmap);
    }

    private void renderQr(String payload) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();

        // If encoding fails, the image view is left as it was. Polling has already started
        // independently.
        try {
            // Asks for a 1024 by 1024 matrix, and the bitmap is sized from the matrix actually
            // returned. Each cell becomes one black or white pixel in an RGB_565 bitmap.
            BitMatrix bitMatrix = qrCodeWriter.encode(payload, BarcodeFormat.QR_CODE, 1024, 1024);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            RaiffeisenActivity activity = this;
            runOnUiThread(()->activity.showQrImage(bmp));
        } catch (Exception ignored) {
        }

    }

    /**
     * Keeps the pixel loop on the background executor instead of the UI thread; at 1024 by 1024
     * that is about a million setPixel calls.
     */
    private void renderQrAsync(String payload) {
        RaiffeisenActivity activity = this;
        App.executeAsync(()->activity.renderQr(payload));
    }
}
