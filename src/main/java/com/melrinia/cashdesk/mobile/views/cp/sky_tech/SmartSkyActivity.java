/*
 * Runs one card-terminal operation through an external acquiring service and returns its outcome
 * to the calling activity. The intent's "settlement" flag picks the operation: a reconciliation
 * that prints the receipt slip, or a payment that launches the library's payment screen. onCreate
 * binds the service, and the connection registers a state callback that sets the ready flag. A
 * background task then polls waitForReady before it talks to the service. Payment results come
 * back through onActivityResult, which puts the slip and transaction id on the activity result
 * only on success.
 */
package com.melrinia.cashdesk.mobile.views.cp.sky_tech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;
import com.elnodex.smartskyposlib.SkyPaymentActivity;
import com.elnodex.smartskyposlib.SmartSkyPosService;
import com.elnodex.smartskyposlib.State;
import com.elnodex.smartskyposlib.StateCallback;

import pos.Receipt;
import pos.TransactionParams;
import pos.TransactionResult;

import app.logging.ServerLogger;

import app.resources.ViewIds;
import app.resources.StringIds2;
import app.resources.ResourceIds;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import print.jobs.TextPrintTask;

import org.greenrobot.eventbus.util.AsyncExecutor;

import ui.BaseActivity;

public class SmartSkyActivity extends BaseActivity {
    /**
     * Maps service result codes to user-readable text; handlePaymentResult uses it only to
     * decorate the error line, so unknown codes show just the number.
     */
    private static final Map ERROR_MESSAGES = new HashMap();


    static {
        ERROR_MESSAGES.put(100, "Неверные параметры");
        ERROR_MESSAGES.put(101, "Не поддерживается");
        ERROR_MESSAGES.put(102, "Не корректно инициализирован");
        ERROR_MESSAGES.put(103, "Ошибка связи с хостом");
        ERROR_MESSAGES.put(104, "Сервис не готов");



        ERROR_MESSAGES.put(110, "Невозможно продолжить транзакцию");
        ERROR_MESSAGES.put(111, "Другая транзакция уже выполняется");
        ERROR_MESSAGES.put(112, "Нет доступных транзакций для отмены");
        ERROR_MESSAGES.put(121, "Требуется закрытие смены");

        ERROR_MESSAGES.put(200, "Общая ошибка EMV ядра");

        ERROR_MESSAGES.put(300, "Общая ошибка чтения карты");
        ERROR_MESSAGES.put(302, "Таймаут чтения карты");

    }

    /**
     * Matched in onActivityResult so only the payment screen's result goes to handlePaymentResult.
     */
    public static final Integer PAYMENT_REQUEST_CODE = 155;



    /**
     * Null until onServiceConnected runs and again after a disconnect; waitForReady checks it
     * together with ready.
     */
    private SmartSkyPosService skyService;
    private ServiceConnection serviceConnection;
    private StateCallback stateCallback;


    private ServerLogger logger  = ServerLogger.instance;

    /**
     * Volatile because the state callback and registerStateCallback write it while the background
     * task reads it in waitForReady.
     */
    private volatile boolean ready = false;

    private BigDecimal amount;
    private boolean settlement;

    private TextView logView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StringIds2.activityLayout);

        // Binding starts before the layout is built; the background task below waits up to five
        // seconds for the connection and the READY state.
        bindSkyService();

        setupToolbarWithSubtitle(getString(ResourceIds.screenTitle), null, true);

        // The log layout goes into the content container, and logView is the TextView every
        // appendLog call writes to.
        getLayoutInflater().inflate(StringIds2.logLayout, (ViewGroup) findViewById(ViewIds.contentContainer));
        logView = (TextView) findViewById(ViewIds.logText);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The launching intent must carry extras, and "amount" must hold a BigDecimal, or this
        // line throws; "settlement" defaults to false.
        amount = (BigDecimal) extras.get("amount");
        settlement = extras.getBoolean("settlement", false);

        // Runs off the UI thread because waitForReady blocks in a sleep loop.
        App.executeAsync(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() {
                if (settlement) {
                    String result;
                    try {
                        logger.info("SmartSkyPos >> reconciliation");
                        // With finishOnTimeout false the timeout line is logged and the activity
                        // stays open showing it.
                        if(!waitForReady(false)) {
                            return;
                        }
                        // A null receipt still ends with RESULT_OK, carrying a message instead of
                        // a slip.
                        Receipt receipt = skyService.getReceipt();
                        if (receipt == null) {
                            logger.info("SmartSkyPos no reconciliation info received");
                            Intent data = new Intent();
                            data.putExtra("SETTLEMENT_MESSAGE", "Данные для сверки отсутствуют");
                            setResult(RESULT_OK, data);
                            finishActivity();
                            return;
                        }

                        logger.info("SmartSkyPos reconciliation << " + receipt.getResultCode());
                        logger.info("SmartSkyPos reconciliation << slip=" + receipt.getSlip());

                        // Code 0 with a slip prints it and leaves result null, so no result is set
                        // and the caller gets Android's default canceled result.
                        if (receipt.getResultCode()  == 0) {
                            result = null;
                            if (receipt.getSlip() != null) {
                                TextPrintTask printTask = new TextPrintTask(receipt.getSlip());
                                printTask.execute();
                            } else {
                                result = "Слип чек для печати отсутствует";
                            }
                        } else {
                            result = "Ошибка при сверке итогов " +
                                    receipt.getResultCode() + ": " + receipt.getMessage();
                        }
                    } catch (Exception ex) {
                        // Any failure, including a RemoteException from getReceipt, collapses into
                        // one generic reconciliation message.
                        logger.error(ex);
                        result = "Ошибка при сверке итогов";
                    }

                    // The message travels as RESULT_OK data, so the caller must read
                    // SETTLEMENT_MESSAGE to tell an error from a normal result.
                    if (result != null) {
                        Intent data = new Intent();
                        data.putExtra("SETTLEMENT_MESSAGE", result);
                        setResult(RESULT_OK, data);
                    }
                    finishActivity();
                } else {
                    try {
                        logger.info("SmartSkyPos >> payment amount=" + amount);

                        if(!waitForReady(true)) {
                            finishActivity();
                            return;
                        }

                        // The amount is wrapped in TransactionParams and handed to the library's
                        // payment screen; its answer arrives in onActivityResult under
                        // PAYMENT_REQUEST_CODE.
                        Intent intent = new Intent(SmartSkyActivity.this, SkyPaymentActivity.class);
                        TransactionParams params = new TransactionParams(amount);
                        intent.putExtra("transactionParams", params);
                        intent.putExtra("type", "payment");
                        startActivityForResult(intent, PAYMENT_REQUEST_CODE);

                    } catch (Exception ex) {
                        logger.error(ex);
                        finishActivity();
                    }

                }

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAYMENT_REQUEST_CODE) {

            handlePaymentResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void handlePaymentResult(int requestCode, int resultCode, Intent data) {
        // A missing intent or missing extras give a null result, which skips all handling and goes
        // straight to finish.
        TransactionResult result = data != null && data.getExtras() != null
                ? (TransactionResult) data.getExtras().get("transactionResult")
                : null;
        if (resultCode == RESULT_OK && result != null) {

            if (requestCode == PAYMENT_REQUEST_CODE) {
                logger.info("SmartSkyPos payment << " + result.getResultCode());
                logger.info("SmartSkyPos payment << slip=" + result.getSlip());
            }

            // On failure nothing is set, so the caller also sees the default canceled result.
            if (isSuccessful(result)) {
                finishWithSlip(result);
            } else {
                // For example, result code 111 logs the code followed by its mapped text in
                // parentheses, while a code absent from the map logs the number alone.
                appendLog("Ошибка " + result.getResultCode() + (ERROR_MESSAGES.containsKey(result.getResultCode()) ? " (" + ERROR_MESSAGES.get(result.getResultCode()) +")" : ""));
                if (result.getBankResponseCode() != null)
                    appendLog("Код ответа от банка " + result.getBankResponseCode());
            }
        }

        // Finishes in every case; a RESULT_OK result with data exists only when finishWithSlip
        // ran.
        finish();
    }

    private boolean isSuccessful(TransactionResult r) {
        // Both checks are needed: result code 0 with a bank response of "05" counts as a failure.
        return r.getResultCode() == 0  && "00".equals(r.getBankResponseCode());
    }

    /**
     * Only sets the result and logs; the finish happens back in handlePaymentResult.
     */
    private void finishWithSlip(TransactionResult result) {
        Intent data = new Intent();
        data.putExtra("slip", result.getSlip());
        data.putExtra("transactionId", result.getTransactionId());
        setResult(RESULT_OK, data);

        appendLog("Операция завершена");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each cleanup step has its own catch so a failed unregister still lets unbindService run.
        try {
            if (skyService != null)
                skyService.unregisterCallback(stateCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            unbindService(serviceConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindSkyService() {
        serviceConnection = new SkyServiceConnection();
        // The action plus an explicit package makes this a targeted bind to the acquiring app's
        // service.
        Intent intent = new Intent("com.elnodex.smartskypos.ISmartSkyPos");
        intent.setPackage("com.elnodex.smartskypos");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private class SkyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw binder into the service interface; the callback is
            // registered at once so state changes start flowing.
            skyService = SmartSkyPosService.SmartSkyPosStub.asInterface(service);
            registerStateCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            skyService = null;
        }
    }

    private void registerStateCallback() {

        try {
            // ERROR and READY get fixed log lines, and only READY sets the flag; any other state
            // just echoes its message.
            stateCallback = new StateCallback.StateCallbackStub() {
                @Override
                public void onStateChanged(int state, String message) {
                    logger.info("SmartSkyPos onStateChanged state=" + state + " message=" + message);
                    if (state == State.ERROR.getCode()) {
                        appendLog("Не удалось установить соедиенние: " + message);
                    } else if(state == State.READY.getCode()) {
                        ready = true;
                        appendLog("Соединение установлено");
                    } else
                        appendLog(message);
                }
            };
            skyService.registerCallback(stateCallback);
            logger.info("SmartSkyPos registerStateCallback");

            // the service may already be ready before the callback is registered
            if (skyService.getState() == State.READY.getCode())
                ready = true;

        } catch (RemoteException ex) {
            logger.error(ex);
        }

    }

    // Polls for up to 5 seconds until the service is bound and reports READY.
    private boolean waitForReady(boolean finishOnTimeout) {
        // The deadline is 5000 ms with 50 ms sleeps, so there are about 100 checks before the
        // timeout line is logged.
        long now = System.currentTimeMillis();
        long end = now + 5000;
        while (now < end) {
            if (skyService != null && ready) {
                return true;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                // An interrupt is only printed; the loop keeps polling until the deadline.
                ex.printStackTrace();
            }

            now = System.currentTimeMillis();
        }

        appendLog("Таймаут подключения к приложению эквайринга");

        if (finishOnTimeout)
            finishActivity();
        return false;
    }

    private void finishActivity() {
        // Posted to the UI thread because the background task and waitForReady call it off the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void appendLog(final String message) {
        // The TextView is only touched on the UI thread, since the service callback and the
        // background task both log through here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.append(message + "\n");
            }
        });
    }
}
