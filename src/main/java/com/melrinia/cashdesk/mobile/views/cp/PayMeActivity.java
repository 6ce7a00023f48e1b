/*
 * Runs one card payment, or one reversal of an earlier transaction, through the PMEngine card SDK
 * and returns the outcome to the calling screen. onCreate loads the payment system's settings by
 * the "id" extra and then picks the flow: a reversal when "revertTransactionId" is given,
 * otherwise a purchase when "amount" is given. startEngine initialises the engine, installs an
 * event listener and logs in, and a successful login runs the chosen flow. Engine events post
 * their UI work to a main-thread handler. They either finish with RESULT_OK and extras, or log an
 * error and show a retry button that reruns the same flow.
 */
package com.melrinia.cashdesk.mobile.views.cp;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.models.CardPaySystem;
import com.melrinia.cashdesk.mobile.models.PayMeSettings;

import io.reactivex.functions.Consumer;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.database2.CardPaySystemTable;

import app.util.CommonUtils;
import app.util.Logger;
import app.util.MoneyFormat;
import app.util.RxUtils;

import json.JsonUtils;

import ui.BaseActivity;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.Network.Rest.Models.SlipCheque;
import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMEngineEvents;
import ru.elsatra.PMCore.PMSignatureView;
import ru.elsatra.PMCore.PMStartPurchaseModel;
import ru.elsatra.PMCore.Update.UpdaterEvents;

/**
 * The views and launch extras are set once in onCreate and are only read afterwards, by the engine
 * callbacks and the retry handlers.
 */
public class PayMeActivity extends BaseActivity {

    /**
     * Created in onCreate on the main thread, so every Runnable posted to it changes views and
     * calls finish() on the UI thread, whatever thread the engine calls back on.
     */
    private Handler handler;
    private PayMeSettings settings;
    private View signatureLayout;
    private PMSignatureView signatureView;
    private Button continueButton;
    private TextView logView;
    private ProgressBar progressBar;
    private Button retryButton;
    private BigDecimal amount;
    /**
     * When non-null, onCreate picks the reversal flow, which takes precedence over amount.
     */
    private String revertTransactionId;
    private boolean settlement;
    private State state;

    /**
     * Call this on the main thread after onCreate has set settings, handler and the views, because
     * the catch block touches the progress bar and retry button directly. A retry calls it again
     * from scratch: init, a new listener and a new login.
     */
    private void startEngine(final Callable callback) {
        try {
            PMEngine.init(this, settings.getToken(), settings.getAppName(), "ru");

            // Events is assigned on the engine class, so each call, retries included, replaces the
            // previous listener with one bound to the new callback. It is set before login so that
            // the login reply reaches this listener.
            PMEngine.Events = new PMEngineEvents() {

                @Override
                public void loginSuccess(LoginResponse response) {
                    // The reversal or purchase callback runs only when the token differs from the
                    // empty string; an exception it throws is logged and not shown on screen.
                    if (!"".equals(response.access_token)) {
                        try {
                            callback.call();
                        } catch (Exception e) {
                            Logger.logThrowable(e);
                        }
                    }
                }

                @Override
                public void reversalPaymentResult(final String transactionId, int result) {

                    Runnable postExecutor;
                    // A result of 0 counts as success; any other value takes the failure branch
                    // and shows the retry button.
                    if (result == 0) {
                        postExecutor = new Runnable() {
                            @Override
                            public void run() {
                                if (state == State.EMERGENCY_CANCELLATION) {
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent();
                                    // The reversed transaction id goes back to the caller under
                                    // the "transactionId" extra.
                                    intent.putExtra("transactionId", transactionId);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        };
                    } else {
                        postExecutor = new Runnable() {
                            @Override
                            public void run() {
                                if (state == State.EMERGENCY_CANCELLATION) {
                                    appendLog("Ошибка при совершении аварийной отмены транзакции");
                                    progressBar.setVisibility(View.GONE);
                                } else {
                                    appendLog("Ошибка при совершении транзакции");
                                    progressBar.setVisibility(View.GONE);
                                    retryButton.setVisibility(View.VISIBLE);
                                }
                            }
                        };
                    }
                    // Both outcomes end in view changes or finish(), so they are posted to the
                    // main-thread handler rather than run on the callback's thread.
                    handler.post(postExecutor);
                }

                @Override
                public void paymentStatusUpdated(PMEngine.PMStatus status, Object result) {
                    if (status == PMEngine.PMStatus.PaymentSuccess) {
                        final PurchaseResult purchaseResult = (PurchaseResult) result;
                        // The slip is fetched on the callback's thread, before posting. A null
                        // reply or a non-zero code is treated as a failed payment, and no result
                        // is returned to the caller.
                        final SlipResponse slipCheque = PMEngine.getSlipCheque(purchaseResult.trans_id);
                        if (slipCheque == null || slipCheque.code != 0) {
                            showFailure();
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                // The caller receives the formatted slip text under "slip" and the
                                // engine's transaction id under "transactionId".
                                intent.putExtra("slip", PayMeActivity.this.buildSlipText(slipCheque.cheque));
                                intent.putExtra("transactionId", purchaseResult.trans_id);
                                PayMeActivity.this.setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    } else if (status == PMEngine.PMStatus.PaymentFailed || status == PMEngine.PMStatus.ReaderConnectionFailed) {
                        // showFailure posts first, so the generic failure line is logged before
                        // the engine's own message from the PurchaseResult. Statuses other than
                        // the three handled here are ignored.
                        showFailure();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null) {
                                    appendLog(((PurchaseResult) result).message);
                                }
                            }
                        });
                    } else if (status == PMEngine.PMStatus.SignatureRequired) {
                        // The outer Runnable only posts the inner one, so waitForSignature runs on
                        // a later pass of the main looper, after anything already queued when the
                        // outer one ran.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        waitForSignature();
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void errorOccured(int statusCode, final String message) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (state == State.EMERGENCY_CANCELLATION ) {
                                appendLog("Ошибка при совершении аварийной отмены транзакции");
                                progressBar.setVisibility(View.GONE);
                            } else {
                                appendLog("Ошибка при совершении транзакции");
                                progressBar.setVisibility(View.GONE);
                                retryButton.setVisibility(View.VISIBLE);
                            }
                            appendLog(statusCode + ": " + message);
                        }
                    });
                    // Cancellation is requested at once on the callback's thread; it does not wait
                    // for the posted UI update.
                    PMEngine.cancelPurchase();
                }
            };

            // Пустой обработчик событий обновления прошивки
            PMEngine.updaterEvents = new UpdaterEvents() {
            };

            // Login comes last, after the listener is in place. Its success is what triggers the
            // callback through loginSuccess.
            PMEngine.login(settings.getLogin(), settings.getPassword());

        } catch (Exception e) {
            // Only synchronous failures of init or login reach this block. Failures reported later
            // arrive through the listener instead.
            Logger.logThrowable(e);
            if (state == State.EMERGENCY_CANCELLATION ) {
                appendLog("Ошибка при совершении аварийной отмены транзакции");
                progressBar.setVisibility(View.GONE);
            } else {
                appendLog("Ошибка при совершении транзакции");
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * runOnUiThread runs the append at once when already on the main thread and posts it
     * otherwise, so this can be called from any thread. Each message becomes one line.
     */
    private void appendLog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.append(message + "\n");
            }
        });
    }

    /**
     * Because all the work is posted, engine callbacks can call this from their own threads.
     */
    private void showFailure() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                appendLog("Ошибка при совершении транзакции");
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private String buildSlipText(SlipCheque cheque) {

        // Serialising the cheque to JSON and reading it back as a string map lets the lines below
        // pick fields by their JSON key names.
        Map<String, String> slip = JsonUtils.toMap(
                JsonUtils.toJson(cheque), String.class, String.class);

        StringBuilder slipStringBuilder = new StringBuilder();

        // Every line is laid out for a 32-character width.
        try {
            CommonUtils.appendCentered(CommonUtils.formatDate(slip.get("date")), 32, slipStringBuilder);
            CommonUtils.appendCentered("ЧЕК", 32, slipStringBuilder);
            CommonUtils.appendKeyValue("Терминал:", slip.get("terminal"), 32, slipStringBuilder);
            CommonUtils.appendKeyValue("Карта:", slip.get("applicationName"), 32, slipStringBuilder);
            CommonUtils.appendText(slip.get("card"), 32, false, slipStringBuilder);
            CommonUtils.appendKeyValue("Клиент:", slip.get("cardholder"), 32, slipStringBuilder);
            slipStringBuilder.append("\n");
            CommonUtils.appendText("Сумма (Руб):", 32, true, slipStringBuilder);
            CommonUtils.appendCentered(MoneyFormat.format(new BigDecimal(slip.get("amount"))), 32, slipStringBuilder);
            // The commission line is always printed as zero.
            CommonUtils.appendKeyValue("Комиссия за операцию (Руб):", "0,00", 32, slipStringBuilder);
            CommonUtils.appendCentered("ОДОБРЕНО", 32, slipStringBuilder);
            CommonUtils.appendKeyValue("Код авторизации:", slip.get("approvalNumber"), 32, slipStringBuilder);
            CommonUtils.appendKeyValue("RRN:", slip.get("rrn"), 32, slipStringBuilder);
            CommonUtils.appendKeyValue("AID:", slip.get("aid"), 32, slipStringBuilder);
            slipStringBuilder.append("\n");
            slipStringBuilder.append("\n");
            slipStringBuilder.append("\n");
            CommonUtils.appendSeparator("_", 32, slipStringBuilder);
            CommonUtils.appendCentered("подпись клиента", 32, slipStringBuilder);
            slipStringBuilder.append("\n");
            slipStringBuilder.append("\n");
            slipStringBuilder.append("\n");
            CommonUtils.appendSeparator("_", 32, slipStringBuilder);
            CommonUtils.appendCentered("подпись кассира (контролера)", 32, slipStringBuilder);
            CommonUtils.appendCentered(slip.get("id"), 32, slipStringBuilder);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return slipStringBuilder.toString();
    }

    /**
     * Swaps the progress bar for the signature pad. The purchase stays paused in the engine until
     * continue is pressed.
     */
    protected void waitForSignature() {
        signatureLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // The click subscription is handed to addDisposable. Each click hides the pad, shows
        // progress again and passes the signature view to the engine to resume the purchase.
        addDisposable(RxUtils.clicks(continueButton).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                signatureLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                PMEngine.continuePurchase(signatureView);
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_cp_simple_new);
        setupToolbarWithSubtitle(getString(ResourceIds.payme_title), null, true);
        // The PayMe content is inflated into the content container of the shared simple layout, so
        // the findViewById calls below see both layouts.
        getLayoutInflater().inflate(LayoutIds.activity_cp_payme, (ViewGroup) findViewById(ViewIds.content_container));

        this.signatureLayout = findViewById(ViewIds.signature_layout);
        this.signatureView = findViewById(ViewIds.signature_view);
        this.continueButton = findViewById(ViewIds.signature_continue_button);
        this.logView = findViewById(ViewIds.log_text);
        this.progressBar = findViewById(ViewIds.progress_bar);
        this.retryButton = findViewById(ViewIds.retry_button);

        // "id" is read unconditionally. "amount" is read as a serialised BigDecimal, and
        // "settlement" defaults to false.
        Bundle extras = getIntent().getExtras();
        String id = extras.getString("id");
        this.amount = (BigDecimal) extras.get("amount");
        this.revertTransactionId = extras.getString("revertTransactionId");
        this.settlement = extras.getBoolean("settlement", false);

        // Created before any startEngine call, because every engine callback posts through it.
        this.handler = new Handler();

        CardPaySystem cardPaySystem = new CardPaySystemTable().findById(id);
        // The settings JSON stored with the payment system supplies the token, app name, login,
        // password and reader device name used below.
        this.settings = JsonUtils.fromJson(cardPaySystem.getSettings(), PayMeSettings.class);

        // If neither revertTransactionId nor amount is present, no engine call is made and the
        // screen only shows its layout.
        if (revertTransactionId != null) {
            Callable callback = new Callable() {
                @Override
                public Void call() {
                    PMEngine.paymentReversal(PayMeActivity.this.revertTransactionId);
                    return null;
                }
            };
            startEngine(callback);
            // Retry clears the log, shows progress again and reruns the whole login-then-reverse
            // sequence with the same callback.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressBar.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    logView.getEditableText().clear();
                    startEngine(callback);
                }
            });
        } else if (amount != null) {
            Callable callback = new Callable() {
                @Override
                public Void call() {
                    PMStartPurchaseModel purchaseModel = new PMStartPurchaseModel();

                    // The engine takes the amount as a double; for example, 150.50 becomes 150.5.
                    purchaseModel.amount = amount.doubleValue();
                    Set<BluetoothDevice> devices = PMEngine.getBondedDevices();
                    // The first bonded Bluetooth device whose name equals the configured name is
                    // used. If none matches, the model's device is left unset.
                    for (BluetoothDevice d : devices) {
                        if (d.getName().equals(settings.getDevice())) {
                            purchaseModel.device = d;
                            break;
                        }
                    }
                    // Only synchronous failures of purchase are caught here. Later outcomes arrive
                    // through paymentStatusUpdated.
                    try {
                        PMEngine.purchase(PayMeActivity.this, purchaseModel);
                    } catch (Exception e) {
                        appendLog("Ошибка при совершении транзакции");
                        progressBar.setVisibility(View.GONE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                    return null;
                }

            };
            startEngine(callback);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressBar.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    logView.getEditableText().clear();
                    startEngine(callback);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including after finish() on success, so leaving the screen stops
        // any purchase still in progress.
        PMEngine.cancelPurchase();
    }

    private enum State {
        PAYMENT,
        CANCELLATION,
        EMERGENCY_CANCELLATION;
    }
}
