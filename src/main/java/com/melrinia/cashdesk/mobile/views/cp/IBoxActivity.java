/*
 * Runs one card-reader operation through the payment SDK's shared PaymentController and reports
 * each step in an on-screen log. The activity reads the operation from its launching intent (a
 * reversal id, a sale amount or a settlement flag) and loads the reader settings from a stored
 * card-pay-system row. It connects the reader when created and again on each start-button press.
 * The SDK reports progress to a callback, and the initialization-success event decides which
 * operation runs. A successful transaction becomes a 32-column slip returned to the caller with
 * the transaction id; failure paths show the start button again and release the controller.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.IboxProSettings;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.PaymentCallback;
import com.galvevik.sdk.PaymentException;
import com.galvevik.sdk.PaymentState;
import com.galvevik.sdk.SdkException;
import com.galvevik.sdk.TransactionRequest2;
import com.galvevik.sdk.TransactionResult;
import com.galvevik.sdk.entities.Settings2;

import app.database2.CardPaySystemTable;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.util.CommonUtils;
import app.util.DateFormats;
import app.util.MoneyFormat;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

import json.JsonUtils;

import ui.BaseActivity;

public class IBoxActivity extends BaseActivity {

    private TextView logView;

    private ProgressBar progressBar;

    private Button startButton;

    /**
     * Checked first when the reader reports INIT_SUCCESSFULLY, so when it is non-null a reversal
     * runs even if amount or settlement is also set.
     */
    private String revertTransactionId;

    /**
     * Taken from the "amount" extra and passed to the SDK as a double, both for a sale and for a
     * reversal.
     */
    private BigDecimal amount;

    /**
     * Parsed from the JSON stored in the card-pay-system row. It supplies the login, password,
     * reader type, device, optional pin code and the company name printed on the slip.
     */
    private IboxProSettings settings;

    /**
     * Defaults to false when the extra is absent, and only acts when neither revertTransactionId
     * nor amount is set.
     */
    private boolean settlement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.baseActivityLayout);

        setupToolbarWithSubtitle(getString(ResourceIds.iboxTitle), null, true);

        // The screen content is inflated into the base layout's container, so the view lookups
        // below must come after this call.
        getLayoutInflater().inflate(LayoutIds.iboxContent,
                (ViewGroup) findViewById(ViewIds.contentContainer));

        logView = findViewById(ViewIds.logText);
        progressBar = findViewById(ViewIds.progressBar);
        startButton = findViewById(ViewIds.startButton);


        final Bundle extras = getIntent().getExtras();
        // Selects which stored card-pay-system row supplies the reader settings.
        final String id = extras.getString("id");
        amount = (BigDecimal) extras.get("amount");
        revertTransactionId = extras.getString("revertTransactionId");
        settlement = extras.getBoolean("settlement", false);

        settings = JsonUtils.fromJson(
                new CardPaySystemTable().findById(id).getSettings(),
                IboxProSettings.class);

        // The button is only visible after resetUi. A press hides it again, clears the log and
        // repeats the whole connect sequence, including configuring credentials and setting a
        // fresh listener.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                logView.getEditableText().clear();
                connectTerminal();
            }
        });

        // The first connection attempt starts right away, without waiting for a press.
        connectTerminal();

    }

    /**
     * Configures credentials, connects the reader, applies the optional access code, registers the
     * callback and then submits resumeReader to a background task. Any SdkException from the setup
     * steps is rethrown unchecked out of onCreate or the click handler.
     */
    private void connectTerminal() {
        try {
            PaymentController.getInstance().configureSettings(settings.getLogin(), settings.getPassword());
            PaymentController.getInstance().connectReader(App.getInstance().getApplicationContext(),
                    settings.getReaderType(), settings.getDevice());

            // The "AccessCode" reader config is applied only when a pin code is set in the
            // settings.
            if (CommonUtils.isNotEmpty(settings.getPinCode())) {
                final Hashtable<String, String> additionalSettings = new Hashtable<>();
                additionalSettings.put("AccessCode", settings.getPinCode());
                PaymentController.getInstance().applyReaderConfig(additionalSettings);
            }
        } catch (SdkException e) {
            throw new RuntimeException(e);
        }

        // The listener is registered before resumeReader is submitted, so the reader events that
        // follow resumption go to this callback.
        PaymentController.getInstance().setPaymentListener(new PaymentCallback() {
            @Override
            public int selectOption(List list) {
                // When the SDK offers a list of options, the first one is always chosen.
                return 0;
            }

            @Override
            public void onReady() {
                appendLog("Ожидание ввода пин-кода");
            }

            @Override
            public void onFinished() {

            }

            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public void showMessage(String s) {
                // The SDK's message text is ignored, and the same fixed line is logged every time.
                appendLog("Транзакция начата");
            }

            @Override
            public void showTitle(String s) {

            }

            @Override
            public void onAmountChanged(double v) {

            }

            @Override
            public void setEnabled(boolean b) {

            }

            @Override
            public boolean canPay(List list, double v) {
                return false;
            }

            @Override
            public void setProcessing(boolean b) {

            }

            @Override
            public void hideProgress() {
                appendLog("Пин-код введен");
            }

            // Logs the error and its text, then resetUi shows the start button and releases the
            // controller.
            @Override
            public void onFailure(PaymentController.PaymentError paymentError, String s, int i) {
                appendLog("Транзакция завершена с ошибкой");
                appendLog(paymentError + ": " + s);
                resetUi();
            }

            @Override
            public void onReaderEvent(PaymentController.ReaderEvent readerEvent, Map map) {
                // Most events only add a line to the log. Only INIT_FAILED, PAYMENT_CANCELED and
                // the settlement branch call resetUi here.
                switch (readerEvent) {
                    case CONNECTED: {
                        appendLog("Подключение установлено");
                        break;
                    }
                    case DISCONNECTED: {
                        appendLog("Соединение разорвано");
                        break;
                    }
                    case BAD_SWIPE: {
                        appendLog("Ошибка при проведении карты");
                        break;
                    }
                    case CARD_TIMEOUT: {
                        appendLog("Таймаут");
                        break;
                    }
                    case SWIPE_CARD: {
                        appendLog("Проведите карту");
                        break;
                    }
                    case EMV_TRANSACTION_STARTED: {
                        appendLog("Старт EMV транзакции");
                        break;
                    }
                    case NFC_TRANSACTION_STARTED: {
                        appendLog("Старт транзакции по NFC");
                        break;
                    }
                    case WAITING_FOR_CARD: {
                        appendLog("Ожидание карты");
                        break;
                    }
                    case EJECT_CARD: {
                        appendLog("Удалите карту");
                        break;
                    }
                    case EJECT_CARD_TIMEOUT: {
                        appendLog("Таймаут извлечения карты");
                        break;
                    }
                    case PIN_TIMEOUT: {
                        appendLog("Таймаут PIN кода");
                        break;
                    }
                    case LOW_BATTERY: {
                        appendLog("Малый заряд батареи");
                        break;
                    }
                    case START_INIT: {
                        appendLog("Инициализация");
                        break;
                    }
                    case INIT_FAILED: {
                        appendLog("Инициализация завершилась с ошибкой");
                        resetUi();
                        break;
                    }
                    case INIT_SUCCESSFULLY: {
                        appendLog("Инициализация завершена");
                        // Once the reader is ready, run the requested operation: reversal, sale or settlement
                        if (revertTransactionId != null) {
                            startReversal();
                        } else if (amount != null) {
                            startPayment();
                        } else if (settlement) {
                            appendLog("Сверка итогов");
                            // Settlement calls the SDK synchronously, so it runs on a background
                            // task. appendLog and resetUi both post their view changes through
                            // runOnUiThread, so they can be called from this task.
                            App.submitTask(new Runnable() {
                                @Override
                                public void run() {
                                    if (PaymentController.getInstance().isReaderConnected()) {
                                        // Only TTK reader types query the payment status. Any
                                        // other connected reader logs that no settlement is
                                        // needed.
                                        if (PaymentController.getInstance().getReaderType().isTTK()) {
                                            // This local variable shadows the settings field,
                                            // which holds the reader configuration, for the rest
                                            // of this block.
                                            Settings2 settings;
                                            try {
                                                settings = PaymentController.getInstance().getPaymentStatus();
                                            } catch (SdkException e) {
                                                // The exception is thrown on the background task, so
                                                // it does not reach the activity's UI thread.
                                                throw new RuntimeException(e);
                                            }
                                            if (settings.isEnabled()) {
                                                appendLog("Сверка итогов завершена успешно");
                                                resetUi();
                                            } else {
                                                // A failed settlement also calls resetUi, so a
                                                // retry is possible.
                                                appendLog("Ошибка: " + settings.getName());
                                                resetUi();
                                            }
                                        } else {
                                            appendLog("Сверка итогов не требуется");
                                            resetUi();
                                        }
                                    } else {
                                        appendLog("Терминал не подключен");
                                        resetUi();
                                    }
                                }
                            });
                        }
                        break;
                    }
                    case PAYMENT_CANCELED: {
                        appendLog("Оплата отменена");
                        resetUi();
                        break;
                    }

                    // Any event not listed above is logged by its enum name.
                    default: {
                        appendLog(readerEvent.name());
                    }

                }
            }

            @Override
            public boolean shouldRetry(PaymentController.PaymentError paymentError, String s, int i) {
                // Returning false means a failed operation is not retried through this callback.
                return false;
            }

            @Override
            public void onTransactionResult(final TransactionResult transactionResult) {
                // Builds the slip on the SDK callback thread, then hands the result back to the
                // caller on the UI thread.
                appendLog("Транзакция завершена успешно");

                // Slip text, 32 characters per line
                final StringBuilder receipt = new StringBuilder();

                try {
                    // Every slip line is formatted by CommonUtils to a width of 32. The outer
                    // catch of Throwable means a failure on any line, such as a null field, stops
                    // the slip at that point, but the partial slip is still returned.
                    CommonUtils.appendCentered(settings.getCompanyName(), 32, receipt);
                    CommonUtils.appendCentered(
                            DateFormats.dateTimeFormat().format(transactionResult.getItem().getDate()),
                            32, receipt);
                    CommonUtils.appendCentered("ЧЕК", 32, receipt);

                    CommonUtils.appendCentered(transactionResult.getItem().getOperation(), 32, receipt);

                    CommonUtils.appendJustified("Терминал:", transactionResult.getReceiptText(),
                            32, receipt);
                    CommonUtils.appendJustified("Карта:", transactionResult.getItem().getCard().getIin(),
                            32, receipt);
                    // Each "*" in the masked card number becomes four, so "4111*1111" prints as
                    // "4111****1111".
                    CommonUtils.appendWrapped(transactionResult.getItem().getCard().getPanMasked()
                                    .replace("*", "****"),
                            32, false, receipt);
                    CommonUtils.appendJustified("Клиент:", transactionResult.getItem().getCardholderName(),
                            32, receipt);
                    receipt.append("\n");
                    CommonUtils.appendWrapped("Сумма (Руб):", 32, true, receipt);
                    CommonUtils.appendCentered(
                            MoneyFormat.formatAmountTwoDecimals(
                                    new BigDecimal(transactionResult.getItem().getAmount())),
                            32, receipt);
                    // The fee line is always printed as a fixed "0,00".
                    CommonUtils.appendJustified("Комиссия за операцию (Руб):", "0,00",
                            32, receipt);

                    CommonUtils.appendCentered("ОДОБРЕНО", 32, receipt);
                    CommonUtils.appendJustified("Код авторизации:", transactionResult.getItem().getAcquirerApprovalCode(),
                            32, receipt);
                    // A missing "RRN" key throws a JSONException that is caught here, so only this
                    // one line is skipped and the slip continues.
                    try {
                        CommonUtils.appendJustified("RRN:",
                                transactionResult.getItem().getJson().getString("RRN"),
                                32, receipt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The AID line is printed only when extra data exists and holds an "AID"
                    // entry.
                    if (transactionResult.getExtraData() != null
                            && transactionResult.getExtraData().get("AID") != null) {
                        CommonUtils.appendJustified("AID:",
                                (String) transactionResult.getExtraData().get("AID"), 32, receipt);
                    }

                    // Three blank lines leave room for a handwritten signature above the
                    // underline.
                    receipt.append("\n");
                    receipt.append("\n");
                    receipt.append("\n");
                    CommonUtils.appendRepeatLine("_", 32, receipt);
                    CommonUtils.appendCentered(
                            "подпись клиента", 32, receipt);
                    receipt.append("\n");
                    receipt.append("\n");
                    receipt.append("\n");
                    CommonUtils.appendRepeatLine("_", 32, receipt);
                    CommonUtils.appendCentered(
                            "подпись кассира (контролера)", 32, receipt);

                    CommonUtils.appendCentered(transactionResult.getItem().getId(), 32, receipt);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // The slip text and the transaction id go back as result extras. finish then
                // closes the activity, and onDestroy releases the controller.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        data.putExtra("slip", receipt.toString());
                        data.putExtra("transactionId", transactionResult.getItem().getId());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }

            @Override
            public PaymentController.PaymentInputType selectInputType(List list) {
                // No input type is chosen here; null is returned to the SDK.
                return null;
            }

            @Override
            public void onConfirm(boolean b, String s, boolean b1) {

            }

            @Override
            public void onDataReceived(String s, Hashtable hashtable) {

            }
        });

        appendLog("Убедитесь, что терминал включен");
        appendLog("Подключение");

        // resumeReader runs off the UI thread. Its progress arrives through the listener
        // registered above.
        App.submitTask(new Runnable() {
            @Override
            public void run() {
                PaymentController.getInstance().resumeReader();
            }
        });
    }

    /**
     * Posts the text to the UI thread, so SDK callbacks and background tasks can call it. Each
     * entry becomes its own line in the log.
     */
    private void appendLog(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.append(text + "\n");
            }
        });
    }

    /**
     * Sends a card sale in RUB with an empty description and no image, and NFC is not forced. A
     * PaymentException is written to the log view.
     */
    private void startPayment() {
        final TransactionRequest2 transaction = new TransactionRequest2();
        transaction.setMethod(PaymentController.PaymentMethod.CARD);
        transaction.setAmount(amount.doubleValue());
        transaction.setDescription("");
        transaction.setImageFilePath(null);
        transaction.setCurrency(PaymentController.Currency.RUB);
        transaction.setNfcOnly(false);

        // Only TTK reader types get an ERN, which here is a random int.
        if (settings.getReaderType().isTTK()) {
            transaction.setErn(new Random().nextInt());
        }

        try {
            PaymentController.getInstance().startSale(this, transaction);
        } catch (PaymentException e) {
            appendLog(e.getMessage());
        }
    }

    /**
     * Asks the SDK to return the earlier transaction identified by revertTransactionId, for the
     * given amount, in RUB.
     */
    private void startReversal() {
        final PaymentState state = new PaymentState();
        state.setId(revertTransactionId);
        state.setReverseAction(PaymentController.ReverseAction.RETURN);
        state.setAmount(amount.doubleValue());
        state.setCurrency(PaymentController.Currency.RUB);
        try {
            PaymentController.getInstance().reversePayment(this, state);
        } catch (PaymentException e) {
            appendLog(e.getMessage());
        }
    }

    /**
     * Stops any payment in progress and then releases the controller, in that order, on a
     * background task.
     */
    private void releaseTerminal() {
        App.submitTask(new Runnable() {
            @Override
            public void run() {
                PaymentController.getInstance().stopPayment();
                PaymentController.getInstance().release();
            }
        });
    }

    /**
     * Shows the start button for a retry, hides the progress bar without removing it from the
     * layout, and releases the terminal, so the next press starts a full reconnect.
     */
    private void resetUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.VISIBLE);
            }
        });
        releaseTerminal();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the controller whenever the activity is destroyed, including after a successful
        // result has been returned.
        releaseTerminal();
    }
}
