/*
 * Takes an SBP QR payment through IbankSbpProtocol. The amount and JSON settings come from the
 * intent, and a registration starts as soon as onCreate finishes. onConnected registers the
 * payment on a background thread and stores the returned qrcId. It then has the payload encoded
 * into a QR bitmap and starts a one-second Timer that polls the operation status. An accepted
 * status returns the operation id with RESULT_OK and finishes. A rejection, a non-zero response
 * code or a failure goes through finishWithError or showResult(false), which stop polling and show
 * the retry button. statusView doubles as the operation log, and Timer, worker and UI threads
 * share qrcId and statusTimer.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.melrinia.cashdesk.ibank_sbp.IbankSbpProtocol;
import com.melrinia.cashdesk.ibank_sbp.bean.QrPaymentOperationStatusResponse;
import com.melrinia.cashdesk.ibank_sbp.bean.QrPaymentRegistrationResponse;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.IbankSbpSettings;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.logging.ServerLogger;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.util.CommonUtils;
import app.util.ImageUtils;
import app.util.Logger;

import console.ConsoleLogger;

import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.util.AsyncExecutor;

import ui.BaseActivity;

/**
 *   Интеграция с модулем ИБанк
 */
public class IBankSbpActivity extends BaseActivity {
    /**
     * Parsed once in onCreate; it supplies the base URL, token, account and device id.
     */
    private IbankSbpSettings settings;
    /**
     * Created lazily on the first registration and reused by later retries and status polls.
     */
    private IbankSbpProtocol protocol;
    /**
     * Guarded by the synchronized stopStatusPolling; it is non-null only while polling is active.
     */
    private Timer statusTimer;
    private BigDecimal amount;
    private TextView statusView;
    private ProgressBar progressBar;
    private Button retryButton;
    private ImageView qrImage;
    /**
     * QR id from a successful registration; polling skips its request while this is null.
     */
    private String qrcId;

    /**
     * Joins an optional response code and an optional description, for example code 5 with "Bad"
     * gives "Код ответа 5: Bad". It returns null when both are absent.
     */
    private String buildErrorText(Long responseCode, String description) {
        StringBuilder sb = new StringBuilder();
        if (responseCode != null) {
            sb.append("Код ответа ").append(responseCode).append(":");
        }
        if (!CommonUtils.isEmpty2(description)) {
            sb.append(" ").append(description);
        }
        String message = sb.toString();
        return CommonUtils.isEmpty2(message) ? null : message;
    }

    /**
     * Stops polling, then clears qrcId so a tick already under way skips its request. It logs
     * whichever messages are non-empty and shows the rejected state.
     */
    private void finishWithError(String message1, String message2) {
        stopStatusPolling();
        qrcId = null;
        if (!CommonUtils.isEmpty2(message1)) {
            appendLog(message1);
        }
        if (!CommonUtils.isEmpty2(message2)) {
            appendLog(message2);
        }
        showResult(false);
    }

    //отступ вокруг QR-кода
    private int getQrMargin() {
        // Passed to ZXing as the MARGIN hint, counted in QR modules.
        return 4;
    }

    //фон для QR-кода, null - без фона
    private Integer getLogoResId() {
        // The current code always returns null, so encodeQr takes the plain black-and-white path.
        return null;
    }

    /**
     * Encodes text as a UTF-8 QR code at a requested 1024 by 1024 and copies the matrix into a
     * bitmap pixel by pixel.
     */
    private Bitmap encodeQr(String text) throws WriterException {
        QRCodeWriter encoder = new QRCodeWriter();
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, getQrMargin());
        BitMatrix bitMatrix = encoder.encode(text, BarcodeFormat.QR_CODE, 1024, 1024, hints);

        int qrWidth = bitMatrix.getWidth();
        int qrHeight = bitMatrix.getHeight();
        Bitmap bitmap;
        // With a background drawable, only dark modules are painted, so the background shows
        // through the light ones. Without it, every pixel is set black or white on an RGB_565
        // bitmap.
        boolean needLogo = getLogoResId() != null;
        if (needLogo) {
            bitmap = ImageUtils.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), getLogoResId(), null), qrWidth, qrHeight);
        } else {
            bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.RGB_565);
        }
        for (int x = 0; x < qrWidth; x++) {
            for (int y = 0; y < qrHeight; y++) {
                boolean b = bitMatrix.get(x, y);
                if (needLogo) {
                    if (b) bitmap.setPixel(x, y, Color.BLACK);
                } else {
                    bitmap.setPixel(x, y, b ? Color.BLACK : Color.WHITE);
                }
            }
        }
        return bitmap;
    }

    /**
     * Requires a non-empty base URL and account, and any failure while building the protocol is
     * rethrown as a RuntimeException. onConnected catches it and shows the rejected state.
     */
    private void initProtocol() {
        try {
            if (CommonUtils.isEmpty2(settings.getBaseUrl()) || CommonUtils.isEmpty2(settings.getAccount())) {
                throw new RuntimeException("Неполная конфигурация");
            }
            protocol = new IbankSbpProtocol(settings.getToken(), settings.getBaseUrl(), new HttpLoggingInterceptor.Logger() {
                @Override //log сгенерированный протоколом
                public void log(String message) {
                    String maskedMessage;
                    // A log line that mentions Authorization, password or access_token is replaced
                    // whole, so none of its content reaches any log.
                    if (message.contains("Authorization") || message.contains("password") || message.contains("access_token")) {
                        maskedMessage = "****** secrets ******";
                    } else {
                        maskedMessage = message;
                    }
                    Logger.logDebug(maskedMessage);
                    // The NETWORK_JOURNAL preference is read on every line and decides whether it
                    // goes to the server log or the console; the debug log always gets it.
                    if (PreferenceAccessor.getBool(BoolPref.NETWORK_JOURNAL)) {
                        ServerLogger.instance.log(maskedMessage);
                    } else {
                        ConsoleLogger.log(maskedMessage);
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces any earlier poller. The first check runs 1000 ms after start, then one runs every
     * 1000 ms on the Timer's thread until polling is stopped.
     */
    private void startStatusPolling() {
        stopStatusPolling();
        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (qrcId == null) {
                        return;
                    }
                    // A fresh random UUID is sent with each status request.
                    QrPaymentOperationStatusResponse status = protocol.getPaymentOperationStatus(
                            settings.getDeviceId(), UUID.randomUUID().toString(), qrcId);

                    // A null response ends the attempt as a failure.
                    if (status == null) {
                        finishWithError(null, "Ошибка выполнения операции");
                    } else if (status.getResponseCode() == 0) {
                        // Only ACCEPTED and REJECTED end polling; any other status leaves the
                        // timer running for the next tick.
                        switch (status.getData().getStatus()) {
                            case ACCEPTED: {
                                // Timer.cancel is allowed from inside the running task; the
                                // current run finishes and no further runs happen.
                                stopStatusPolling();
                                appendLog("Операция завершена");
                                showResult(true);
                                Intent data = new Intent();
                                // The operation id from the status data is returned to the caller
                                // as "transactionId".
                                data.putExtra("transactionId", status.getData().getOperId());
                                setResult(RESULT_OK, data);
                                finish();
                                break;
                            }
                            case REJECTED: {
                                finishWithError(buildErrorText(status.getResponseCode(), status.getDescription()), "Ошибка выполнения операции");
                                break;
                            }

                        }
                    } else {
                        // A non-zero response code ends the attempt, with its code and description
                        // logged.
                        finishWithError(buildErrorText(status.getResponseCode(), status.getDescription()), "Ошибка выполнения операции");
                    }
                } catch (IOException e) {
                    // An IOException is logged, but polling keeps running and the next tick tries
                    // again.
                    appendLog("Ошибка " + e.getMessage());
                    ServerLogger.instance.logError(e);
                }
            }
        }, 1000, 1000);
    }

    private void showQr(Bitmap bitmap) {
        qrImage.setVisibility(View.VISIBLE);
        qrImage.setImageBitmap(bitmap);
    }

    /**
     * Any encoding failure is swallowed, so the QR image simply stays hidden and nothing is
     * logged.
     */
    private void renderQr(String payload) {
        try {
            final Bitmap bitmap = encodeQr(payload);
            runOnUiThread(() -> showQr(bitmap));
        } catch (Exception ignored) {
        }
    }

    /**
     * Success replaces the log with a green, centred "ОДОБРЕНО". Failure puts a red "ОТКАЗАНО"
     * above the existing log and shows the retry button; both hide the QR and the progress bar.
     */
    private void showResult(boolean result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result) {
                    SpannableString str = new SpannableString("\nОДОБРЕНО\n");
                    str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getInstance().getApplicationContext(), ColorIds.colorApproved)), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    statusView.setText(str);
                    qrImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    SpannableString str = new SpannableString("\nОТКАЗАНО\n");
                    str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(App.getInstance().getApplicationContext(), ColorIds.colorRejected)), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The old log text is saved before setText replaces it, so it can be appended
                    // after the banner.
                    String oldMessage = statusView.getText().toString();
                    statusView.setText(str);
                    statusView.append(oldMessage);
                    qrImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Moves QR encoding off the calling thread, and renderQr posts the bitmap back to the UI
     * thread.
     */
    private void renderQrAsync(final String payload) {
        App.executeAsync(() -> renderQr(payload));
    }

    /**
     * Synchronized because it is called from the Timer thread, the registration worker and the UI
     * thread in onDestroy.
     */
    private synchronized void stopStatusPolling() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer.purge();
            statusTimer = null;
        }
    }

    /**
     * Safe to call from any thread; each message is posted to the UI thread as its own line.
     */
    public void appendLog(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.append(status + "\n");
            }
        });
    }

    /**
     * Runs one registration attempt on the async executor. onCreate calls it directly, and the
     * retry button calls it again.
     */
    public void onConnected() {
        App.executeAsync(new AsyncExecutor.RunnableEx() {
            private void showPayload(QrPaymentRegistrationResponse paymentResponse) {
                renderQrAsync(paymentResponse.getData().getPayload());
            }

            @Override
            public void run() {
                try {
                    if (protocol == null) {
                        initProtocol();
                    }
                    // Each registration sends a new random UUID along with the device id, account
                    // and amount.
                    QrPaymentRegistrationResponse paymentResponse = protocol.paymentRegistration(settings.getDeviceId(),
                            settings.getAccount(), UUID.randomUUID().toString(), amount);

                    //Устройство зарегистрировало генерацию QR и готово к сканированию
                    if (paymentResponse.getResponseCode() == 0) {
                        // qrcId is stored before polling starts, so the first tick already has an
                        // id to query.
                        qrcId = paymentResponse.getData().getQrcId();
                        //получение изображения qr кода
                        runOnUiThread(() -> showPayload(paymentResponse));
                        //статус операции
                        startStatusPolling();
                        appendLog("Покажите QR покупателю");
                    }
                    else{
                        // A non-zero registration code ends the attempt without showing a QR or
                        // starting to poll.
                        finishWithError(buildErrorText(paymentResponse.getResponseCode(), paymentResponse.getDescription()), "Ошибка выполнения операции");
                    }
                } catch (Throwable e) {
                    // Any throwable, including a missing configuration, shows the rejected state
                    // and logs its message to the server.
                    showResult(false);
                    appendLog("Ошибка " + e.getMessage());
                    ServerLogger.instance.logError(e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityBase);
        setupToolbarWithSubtitle(getString(StringIds.sbpTitle), null, true);
        getLayoutInflater().inflate(LayoutIds.sbpContent, (ViewGroup) findViewById(ViewIds.contentContainer));
        statusView = (TextView) findViewById(ViewIds.logText); //logView
        progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
        retryButton = (Button) findViewById(ViewIds.retryButton);
        qrImage = (ImageView) findViewById(ViewIds.qrImage); //QR

        Bundle extras = this.getIntent().getExtras();
        // Expects extras with a BigDecimal "amount" and a JSON string under "settings".
        this.amount = (BigDecimal) extras.get("amount");
        settings = IbankSbpSettings.fromJson(extras.getString("settings"));

        // Retry clears the log, shows progress and reruns the whole registration, reusing the
        // existing protocol.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                statusView.getEditableText().clear();
                IBankSbpActivity.this.onConnected();
            }
        });
        // Starts the first registration right away, once the views and settings are ready.
        onConnected();
    }

    @Override
    protected void onDestroy() {
        // Stops the poller before the activity is torn down, so no status request is made after
        // destroy begins.
        stopStatusPolling();
        super.onDestroy();
    }


}
