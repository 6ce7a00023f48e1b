/*
 * Runs a QR payment for a given amount. onCreate reads the amount, settings and per-item counts
 * from the intent extras. A background executor then builds the protocol client from the
 * organization's plugin parameters, registers an order with item lines, and shows the returned
 * order-form URL as a QR bitmap. After a successful registration a timer polls the order status. A
 * final state either returns RESULT_OK with a transaction id, or shows a decline with a retry
 * button that re-runs registration. orderId, requestId and statusTimer are shared between the UI
 * thread, the executor and the timer thread, and UI changes from the other threads go through
 * runOnUiThread.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import app.task.LoadListTask;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.logging.ServerLogger;
import console.ConsoleLogger;
import json.JsonUtils;
import app.util.CommonUtils;
import app.util.ImageUtils;
import app.util.MoneyMath;
import app.database2.NomenclatureTable;
import ui.BaseActivity;

import com.melrinia.cashdesk.client.bean.ParamInfo;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.Nomenclature;
import com.melrinia.cashdesk.mobile.models.SberbankSettings;
import com.melrinia.cashdesk.mobile.preference.BoolPref;
import com.melrinia.cashdesk.mobile.preference.PreferenceAccessor;
import com.melrinia.cashdesk.sberbank_sbp.SberbankSbpProtocol;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrCreateResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrGetResponse;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrGetStatusResponseParamItem;
import com.melrinia.cashdesk.sberbank_sbp.bean.QrOrderItem;
import com.melrinia.cashdesk.sberbank_sbp.bean.SberbankSbpUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.util.AsyncExecutor;

/**
 * Активность для провдения операций по Сбербанк СБП QR
 */
public class SberbankSbpActivity extends BaseActivity {

    /**
     * Polling timer created by startStatusPolling; it is null when no polling is active and is
     * cleared only through cancelStatusTimer.
     */
    private Timer statusTimer;
    /**
     * Built lazily by initProtocol on the first registration and kept once built, so retries reuse
     * it without reloading the configuration.
     */
    private SberbankSbpProtocol protocol;
    private BigDecimal amount;
    /**
     * Plugin parameters as key to value; filled once from the server list and read again in
     * onConnected for memberId.
     */
    private Map config;
    /**
     * Id of the registered order; set on successful registration and set back to null on each
     * final outcome, which makes later timer runs return early.
     */
    private String orderId;
    /**
     * A fresh UUID per registration attempt, sent with the registration and with every status
     * query for that order.
     */
    private String requestId;
    private SberbankSettings settings;
    private ImageView qrPlaceholder;
    private ImageView qrImage;
    private TextView statusText;
    private TextView hintText;
    private TextView logView;
    private ProgressBar progressBar;
    private Button retryButton;
    /**
     * Nomenclature id to count as BigDecimal, parsed from the nomenclaturesCount extra; null or
     * empty selects the single free-price line.
     */
    private Map nomenclatures;

    /**
     * Checks only that all six keys are present, not their values; a missing key throws, which
     * initProtocol rethrows and onConnected reports as a decline.
     */
    private void validateConfig(Map config) {
        if (!(
            config.containsKey("new_pay_url") &&
                config.containsKey("passphrase") &&
                config.containsKey("clientId") &&
                config.containsKey("clientSecret") &&
                config.containsKey("memberId") &&
                config.containsKey("cert")
        )) {
            throw new RuntimeException("Неполная конфигурация");
        }
    }

    /**
     * With no per-item counts, one line is sent for the first grouped nomenclature, carrying the
     * whole amount. Otherwise each unit becomes its own line with count 1, so a count of 3 gives
     * three identical lines at the selling price. Sums are sent in minor units, like the order
     * total.
     */
    private List buildOrderItems() throws Exception {
        List orderItems = new ArrayList<>();
        NomenclatureTable nomenclatureTable = new NomenclatureTable();
        if (nomenclatures == null || nomenclatures.isEmpty()) {
            Nomenclature nomenclature = nomenclatureTable.findFirstGrouped();
            if (nomenclature != null) {
                QrOrderItem orderItem = new QrOrderItem();
                orderItem.setPositionCount(BigDecimal.ONE.intValue());
                orderItem.setPositionName(nomenclature.getName());
                // The one line carries the full amount, computed the same way as the order total
                // passed to register, so the two sums match.
                orderItem.setPositionSum((int) MoneyMath.toMinorUnits(amount));
                orderItems.add(orderItem);
            } else {
                // Without a grouped nomenclature there is nothing to put on the line, so
                // registration stops here and onConnected shows this message under a decline.
                throw new Exception("Не настроен товар по свободной цене");
            }
        } else {
            for (Object o : nomenclatures.entrySet()) {
                Map.Entry nomCount = (Map.Entry) o;
                Nomenclature nom = new NomenclatureTable().findById((String) nomCount.getKey());
                // longValue truncates the count, so a count of 2.5 yields two lines and a count
                // below 1 yields none.
                for (int i = 0; i < ((BigDecimal) nomCount.getValue()).longValue(); ++i) {
                    QrOrderItem orderItem = new QrOrderItem();
                    orderItem.setPositionCount(BigDecimal.ONE.intValue());
                    orderItem.setPositionName(nom.getName());
                    orderItem.setPositionSum((int) MoneyMath.toMinorUnits(nom.getSellingPrice()));
                    orderItems.add(orderItem);
                }
            }
        }
        return orderItems;
    }

    /**
     * Encodes the URL as a 1024 by 1024 QR matrix with UTF-8 text and a quiet zone of getQrMargin
     * modules, then paints the bitmap pixel by pixel.
     */
    private Bitmap buildQrBitmap(String orderFormUrl) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        Map hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, getQrMargin());
        BitMatrix bitMatrix = writer.encode(orderFormUrl, BarcodeFormat.QR_CODE, 1024, 1024, hints);
        // The size is taken from the returned matrix rather than the requested 1024, so the bitmap
        // always matches the matrix being read.
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        boolean needLogo = getLogoResId() != null;
        Bitmap bmp = null;
        if (needLogo) {
            // With a logo, the drawable is first rendered at full bitmap size and only dark
            // modules are then painted black, so the logo shows through the light modules.
            bmp = ImageUtils.drawableToBitmap(
                ResourcesCompat.getDrawable(getResources(), getLogoResId(), null),
                width,
                height
            );
        } else {
            // Without a logo every pixel is set explicitly to black or white, so the RGB_565
            // bitmap needs no background fill.
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (needLogo) {
                    if (bitMatrix.get(x, y)) {
                        bmp.setPixel(x, y, Color.BLACK);
                    }
                } else {
                    bmp.setPixel(x, y, bitMatrix.get(x, y)
                        ? Color.BLACK
                        : Color.WHITE
                    );
                }
            }
        }
        return bmp;
    }

    /**
     * Runs on the executor thread because the parameter list is fetched synchronously through
     * doInBackground.
     */
    private void initProtocol() {
        try {
            if (config == null) {
                // Loaded only while config is null, so a retry after a later failure reuses the
                // parameters already read.
                List params = new LoadListTask(App.getInstance().getCurrentTradeObject().getOrganizationId(), "com.melrinia.cashdesk.desktop.plugin.terminal.sberbank_qr_2").doInBackground().getList();
                config = new HashMap();
                for (ParamInfo param : (List<ParamInfo>) params) {
                    config.put(param.getKey(), param.getValue());
                }
            }
            validateConfig(config);
            final String clientID = (String) config.get("clientId");
            final String clientSecret = (String) config.get("clientSecret");
            // The cert value is hex text turned into bytes and passed with the passphrase as a
            // char array. The last argument is an HTTP Basic header, Base64 of
            // clientId:clientSecret, encoded with NO_WRAP so no line break ends up inside the
            // header.
            this.protocol = new SberbankSbpProtocol(
                (String) config.get("new_pay_url"),
                CommonUtils.hexToBytes((String) config.get("cert")),
                ((String) config.get("passphrase")).toCharArray(),
                msg -> logMessage(msg),
                clientID,
                "Basic " + Base64.encodeToString((clientID + ":" + clientSecret).getBytes(), Base64.NO_WRAP)
            );
        } catch (Exception e) {
            // Any failure, including a missing key, becomes an unchecked exception that
            // onConnected catches as Throwable.
            throw new RuntimeException(e);
        }
    }

    private void startStatusPolling() {
        // An earlier timer is cancelled first, so a retry does not leave two pollers running.
        cancelStatusTimer();
        statusTimer = new Timer();
        // The first query runs 4000 ms after scheduling and then every 3000 ms, that is at 4 s, 7
        // s, 10 s and so on, until a final state cancels the timer.
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // orderId is cleared on each final outcome, so a run that fires after that
                    // does nothing.
                    if (orderId == null) {
                        return;
                    }
                    QrGetResponse response = protocol.getQrStatus(SberbankSbpUtils.generateUid()
                        , new Date()
                        , orderId
                        , requestId
                        , settings.getHost()
                    );
                    // A missing response or any error code other than "000000" ends the attempt;
                    // the description is empty when there was no response.
                    if (response == null || !"000000".equals(response.getErrorCode())) {
                        orderId = null;
                        showResult(false);
                        appendLog("Ошибка выполнения операции\n" + (response == null ? "" : response.getErrorDescription()));
                        cancelStatusTimer();
                        return;
                    }
                    if ("CREATED".equals(response.getOrderState())) {
                        // payment not made yet, keep polling
                    } else if ("PAID".equals(response.getOrderState())) {
                        // Only PAY operations are judged, and a "00" response code on one of them
                        // counts as approval.
                        for (QrGetStatusResponseParamItem item : response.getOrderOperationParams()) {
                            if ("PAY".equals(item.getOperationType())) {
                                if ("00".equals(item.getResponseCode())) {
                                    orderId = null;
                                    // For example, order A, operation B and auth code C give
                                    // "A|B|C", which is returned to the caller as the
                                    // transactionId extra.
                                    String transactionId = response.getOrderId() + "|" + item.getOperationId() + "|" + item.getAuthCode();
                                    showResult(true);
                                    appendLog("Операция завершена");
                                    cancelStatusTimer();
                                    Intent intent = new Intent();
                                    intent.putExtra("transactionId", transactionId);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    return;
                                } else {
                                    orderId = null;
                                    showResult(false);
                                    appendLog("Ошибка выполнения операции\n" + item.getResponseDesc());
                                    cancelStatusTimer();
                                }
                            }
                        }
                    } else if ("EXPIRED".equals(response.getOrderState())
                        || "REVOKED".equals(response.getOrderState())
                        || "DECLINED".equals(response.getOrderState())) {
                        orderId = null;
                        showResult(false);
                        appendLog("Ошибка выполнения операции\n" + response.getOrderState());
                        cancelStatusTimer();
                    }
                } catch (IOException e) {
                    appendLog("Ошибка " + e.getMessage());
                    ServerLogger.instance.logError(e);
                }
            }
        }, 4000, 3000);
    }

    /**
     * Serves as the protocol's log callback. A message containing any of the three markers is
     * replaced whole, then sent to the server log when the network journal preference is on,
     * otherwise to the console.
     */
    private static void logMessage(String msg) {
        if (msg.contains("Authorization") || msg.contains("password") || msg.contains("access_token")) {
            msg = "****** secrets ******";
        }
        if (PreferenceAccessor.getBool(BoolPref.NETWORK_JOURNAL)) {
            ServerLogger.instance.log(msg);
        } else {
            ConsoleLogger.log(msg);
        }
    }


    /**
     * Must run on the UI thread; generateAndShowQr posts it there once the bitmap is ready.
     */
    private void showQr(String amountStr, Bitmap bmp) {
        statusText.setText(getString(ResourceIds.qrAmountFormat, amountStr));
        statusText.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
        qrImage.setImageBitmap(bmp);
        qrImage.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the roughly one million setPixel calls of buildQrBitmap on the calling executor thread
     * and posts only the finished image to the UI thread.
     */
    private void generateAndShowQr(String orderFormUrl, String amountStr) {
        try {
            final Bitmap bmp = buildQrBitmap(orderFormUrl);
            runOnUiThread(() -> showQr(amountStr, bmp));
        } catch (Exception e) {
            // QR code is not shown if it could not be built
        }
    }

    /**
     * Posts the append to the UI thread, so the timer and executor threads can call it directly.
     */
    public void appendLog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.append(message + "\n");
            }
        });
    }

    /**
     * Approval replaces the log with a centred approval banner. A decline puts a centred decline
     * banner above the earlier log text, hides the QR views and the progress bar, and shows the
     * retry button.
     */
    private void showResult(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    SpannableString str = new SpannableString("\nОДОБРЕНО\n");
                    str.setSpan(new ForegroundColorSpan(
                            ContextCompat.getColor(App.getInstance().getApplicationContext(), ColorIds.statusApproved)),
                        0,
                        str.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        0,
                        str.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    logView.setText(str);
                    qrImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    SpannableString str = new SpannableString("\nОТКАЗАНО\n");
                    str.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(App.getInstance().getApplicationContext(), ColorIds.statusDeclined)),
                        0,
                        str.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                        0,
                        str.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The earlier messages are saved before setText, so the error details stay
                    // visible under the banner.
                    String oldMsg = logView.getText().toString();
                    logView.setText(str);
                    logView.append(oldMsg);
                    qrImage.setVisibility(View.GONE);
                    hintText.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Called on the UI thread after registration; it hands the bitmap work back to the executor,
     * which posts the finished image to the UI thread.
     */
    private void scheduleQrShow(final String orderFormUrl, final String amountStr) {
        App.executeAsync(() -> generateAndShowQr(orderFormUrl, amountStr));
    }

    /**
     * Synchronized because it is reached both from the timer thread and from onDestroy on the UI
     * thread. Cancelling from inside the timer's own task stops later runs, while the current run
     * still finishes.
     */
    private synchronized void cancelStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer.purge();
            statusTimer = null;
        }
    }

    /**
     * Overridable size hook: onCreate copies only its width and height, 500 by 130 pixels here,
     * onto the placeholder's existing params and keeps the placeholder's margins.
     */
    protected ViewGroup.MarginLayoutParams createQrLayoutParams() {
        return new RelativeLayout.LayoutParams(500, 130);
    }

    /**
     * An override returning null switches buildQrBitmap to a plain black and white code without a
     * logo.
     */
    protected Integer getLogoResId() {
        return DrawableIds.qrLogo;
    }

    /**
     * Quiet-zone width, in QR modules, passed to the encoder.
     */
    protected int getQrMargin() {
        return 6;
    }

    /**
     * Registers a new order on the executor; called from onCreate and again from the retry button.
     */
    public void onConnected() {
        App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                try {
                    // initProtocol is called until it succeeds once; after a failure protocol
                    // stays null and the next retry tries again.
                    if (protocol == null) {
                        initProtocol();
                    }
                    Date serverTime = new Date();
                    // Replaced on every attempt; each status query started below reads this value.
                    requestId = UUID.randomUUID().toString();
                    // The same timestamp is passed twice, and the total goes in minor units
                    // alongside the lines from buildOrderItems.
                    QrCreateResponse response = protocol.register(
                        SberbankSbpUtils.generateUid(),
                        serverTime,
                        (String) config.get("memberId"),
                        requestId,
                        serverTime,
                        buildOrderItems(),
                        settings.getPort(),
                        (int) MoneyMath.toMinorUnits(amount)
                    );
                    if ("000000".equals(response.getErrorCode())) {
                        // orderId must be set before polling starts, because each timer run
                        // returns early while it is null.
                        orderId = response.getOrderId();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scheduleQrShow(response.getOrderFormUrl(), amount.toString());
                            }
                        });
                        startStatusPolling();
                        appendLog("Покажите QR покупателю");
                    } else {
                        // showResult and appendLog both post to the UI queue in call order, so the
                        // error text lands below the decline banner.
                        showResult(false);
                        appendLog("Ошибка при совершении транзакции\n" + response.getErrorDescription());
                    }
                } catch (Throwable e) {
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
        setupToolbarWithSubtitle(getString(ResourceIds.sberbankSbpTitle), null, true);
        getLayoutInflater().inflate(
                LayoutIds.sberbankSbpContent,
                (ViewGroup) findViewById(ViewIds.contentContainer)
        );

        qrPlaceholder = findViewById(ViewIds.qrPlaceholder);
        logView = findViewById(ViewIds.logText);
        progressBar = findViewById(ViewIds.progressBar);
        retryButton = findViewById(ViewIds.retryButton);
        qrImage = findViewById(ViewIds.qrImage);
        statusText = findViewById(ViewIds.statusText);
        hintText = findViewById(ViewIds.hintText);

        ViewGroup.MarginLayoutParams qrLayoutParams = createQrLayoutParams();
        ViewGroup.MarginLayoutParams defaultLayoutParams = (ViewGroup.MarginLayoutParams) qrPlaceholder.getLayoutParams();
        defaultLayoutParams.height = qrLayoutParams.height;
        defaultLayoutParams.width = qrLayoutParams.width;
        qrPlaceholder.setLayoutParams(defaultLayoutParams);
        qrPlaceholder.setImageDrawable(getResources().getDrawable(DrawableIds.placeholderLogo));
        Bundle extras = getIntent().getExtras();
        // amount arrives as a serialized BigDecimal, while settings and nomenclaturesCount arrive
        // as JSON strings.
        amount = (BigDecimal) extras.get("amount");
        settings = SberbankSettings.fromJson(extras.getString("settings"));
        nomenclatures = JsonUtils.toMap((String) extras.get("nomenclaturesCount"), String.class, BigDecimal.class);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry resets the progress bar, button and log, then registers a new order,
                // reusing the protocol if it was already built.
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                logView.getEditableText().clear();
                onConnected();
            }
        });
        // Registration starts as soon as the views are bound.
        onConnected();
    }

    @Override
    protected void onDestroy() {
        // Stops polling, so no status query runs after the activity is gone.
        cancelStatusTimer();
        super.onDestroy();
    }

}
