/*
 * Drives a card terminal through a PosDriver to take a payment of an amount or to close the day,
 * and hands the slip and RRN back to the caller. onCreate reads the amount, the settlement flag
 * and JSON settings from the intent extras. connect then picks a Bluetooth or USB device and
 * starts the driver, and onConnected runs a PaymentTask on a background executor. State events set
 * the ready flag, which waitForReady polls. alive and interruptOnExit decide whether late results
 * are dropped and whether onDestroy cancels or stops the terminal. A 60-second timer brings back
 * the retry button.
 */
package com.melrinia.cashdesk.mobile.views.cp.sky_tech;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.models.ElnoDexConnectionType;
import com.melrinia.cashdesk.mobile.models.ElnoDexSettings;
import com.crestwavetech.multipos.Result;
import com.crestwavetech.multipos.State;

import app.logging.ServerLogger;

import app.resources.ViewIds;
import res.LayoutIds;
import res.StringIds;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import driver.SimpleTransactionResult;
import driver.MultiPosDriver;
import driver.PosDriver;

import ui.BaseActivity;

import console.ConsoleLogger;

import ru.elsatra.PMCore.PMEngine;

public class MultiposActivity extends BaseActivity {

    /**
     * Taken from the "amount" extra by a cast, so the caller must put a BigDecimal there.
     */
    BigDecimal amount;
    boolean settlement;
    private ElnoDexSettings settings;
    Button retryButton;
    PosDriver terminal;
    /**
     * Holds the state, pay and closeDay subscriptions so onDestroy can dispose all of them
     * together.
     */
    CompositeDisposable disposables2 = new CompositeDisposable();


    ServerLogger log = ServerLogger.instance;
    /**
     * Volatile because stream filters and the background task read it; it is cleared in onDestroy
     * so results that arrive later are filtered out.
     */
    volatile boolean alive = true;
    /**
     * Stays true until the terminal returns a payment or close-day result, and decides whether
     * onDestroy calls cancel or stop.
     */
    volatile boolean interruptOnExit = true;

    /**
     * Возвращает описание USB устройства с целью уникализации
     */
    public static String describeUsbDevice(UsbDevice device) {
        // Builds key=value lines that connect compares with the configured device string. Fields
        // that may be null are left out, so the set of keys can vary. Any exception while reading
        // gives an empty string instead of breaking the device loop.
        try {
            StringBuilder value = new StringBuilder();
            if (device.getDeviceName() != null) {
                value.append("mName=");
                value.append(device.getDeviceName());
                value.append("\n");
            }
            value.append("mVendorId=");
            value.append(device.getVendorId());
            value.append("\n");

            value.append("mProductId=");
            value.append(device.getProductId());
            value.append("\n");

            value.append("mClass=");
            value.append(device.getDeviceClass());
            value.append("\n");

            value.append("mSubclass=");
            value.append(device.getDeviceClass());
            value.append("\n");

            value.append("mProtocol=");
            value.append(device.getDeviceSubclass());
            value.append("\n");
            if (device.getManufacturerName() != null) {
                value.append("mManufacturerName=");
                value.append(device.getManufacturerName());
                value.append("\n");
            }
            if (device.getProductName() != null) {
                value.append("mProductName=");
                value.append(device.getProductName());
                value.append("\n");
            }
            return value.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // logView is looked up before connect because connect may append a "not found" line
        // straight away.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_base);
        setupToolbarWithSubtitle(getString(StringIds.terminal_title), null, true);
        getLayoutInflater().inflate(LayoutIds.terminal_log, (ViewGroup) findViewById(ViewIds.content_container));
        logView = findViewById(ViewIds.log_text);
        Bundle extras = getIntent().getExtras();
        amount = (BigDecimal) extras.get("amount");
        settlement = extras.getBoolean("settlement", false);
        settings = ElnoDexSettings.fromJson(extras.getString("settings"));
        // If connect finds no device, the driver is never started and ready stays false, so the
        // task reports a connection timeout after 10 seconds.
        connect(this);
        progressBar = findViewById(ViewIds.progress);
        retryButton = findViewById(ViewIds.retry_button);
        logView = findViewById(ViewIds.log_text);
        // Retry clears the log and runs a new PaymentTask without reconnecting the device.
        retryButton.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            logView.getEditableText().clear();
            onConnected();
        });
        onConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // alive is cleared before disposing, so a result emitted in between is still dropped by
        // the filters.
        alive = false;
        cancelTimeout();
        disposables2.dispose();
        // Still true means no result has arrived, so the running operation is cancelled rather
        // than stopped.
        if (interruptOnExit) {
            log.info("SkyPos interrupt");
            terminal.cancel();
        } else {
            log.info("SkyPos stop");
            terminal.stop();
        }
    }

    /**
     * Each call schedules a new task. It must run off the UI thread because waitForReady blocks
     * for up to 10 seconds.
     */
    public void onConnected() {
        App.executeAsync(new PaymentTask(this));
    }

    final void appendLog(String message) {
        // Posted to the UI thread, since the payment task and the timeout timer call it too.
        runOnUiThread(() -> logView.append(message + "\n"));
    }

    /**
     * ConsoleLogger is static, so the output is added at most once per process no matter how many
     * activities are created.
     */
    public void setupLogger() {
        // Логгер уже установлен
        if (ConsoleLogger.loggerCount() != 0)
            return;
        ConsoleLogger.addLogger(createLoggerOutput());
    }

    /**
     * Forwards each console message to the server logger, replacing control and format characters
     * (\p{C}) with '?'.
     */
    private static ConsoleLogger.Output createLoggerOutput() {
        return new ConsoleLogger.Output() {
            @Override
            protected void log(int level, String tag, String message, Throwable throwable) {
                super.log(level, tag, message, throwable);
                ServerLogger.instance.info(tag + " " + message.replaceAll("\\p{C}", "?"));
            }
        };
    }

    /**
     * Appends only non-null fields, each preceded by a newline, so a non-empty result starts with
     * a newline. The RRN is sanitised like the logger output.
     */
    final String formatResult(SimpleTransactionResult result) {
        StringBuilder sb = new StringBuilder();
        if (result.getResult() != null)
            sb.append("\nresult=" + result.getResult());
        if (result.getSlip() != null)
            sb.append("\nslip=" + result.getSlip());
        if (result.getRrn() != null)
            sb.append("\nrrn=" + result.getRrn().replaceAll("\\p{C}", "?"));
        if (result.getFullAmount() != null)
            sb.append("\nfullAmount=" + result.getFullAmount());
        if (result.getDateTime() != null)
            sb.append("\ndateTime=" + result.getDateTime());
        if (result.getResultCode() != null)
            sb.append("\nResultCode=" + result.getResultCode());
        if (result.getType() != null)
            sb.append("\ntype=" + result.getType());
        return sb.toString();
    }

    /**
     * Ignores the state and only reports whether the activity is still alive, for use as a stream
     * filter.
     */
    private boolean isAlive(State state) {
        return alive;
    }

    /**
     * Runs on the main thread. "Terminal ready" is logged only on the first READY. Other states
     * only log and never clear ready, so once set it stays true for the activity's life.
     */
    private void onStateChanged(State state) {
        log.info("SkyPos << state=" + state);
        if (state == State.READY) {
            if (!ready)
                appendLog("Терминал готов");
            ready = true;
        } else
            appendLog("Состояние: " + state);
    }

    private TextView logView;
    /**
     * Written by the main thread and by connect, and polled from the background task, hence
     * volatile.
     */
    private volatile boolean ready;
    ProgressBar progressBar;

    /**
     * Returns RESULT_OK with the slip and the RRN under "transactionId". Payment results reach
     * here on the main thread because the subscription observes there.
     */
    final void finishWithResult(SimpleTransactionResult result, boolean goBack) {
        Intent intent = new Intent();
        intent.putExtra("slip", result.getSlip());
        intent.putExtra("transactionId", result.getRrn());
        setResult(RESULT_OK, intent);
        appendLog("Операция завершена");
        finish();

    }

    /**
     * Подключение устройства
     */
    private void connect(Activity activity) {
        setupLogger();
        terminal = MultiPosDriver.createDriver(activity);

        // The mode comes from settings. Any connection type other than USB is treated as
        // Bluetooth.
        terminal.setMode(settings.getMode());
        if (settings.getConnectionType() != ElnoDexConnectionType.USB) {
            BluetoothDevice found = null;
            // Takes the first bonded device whose name equals the configured device name.
            for (BluetoothDevice device : PMEngine.getBondedDevices()) {
                if (device.getName().equals(settings.getDevice())) {
                    found = device;
                    break;
                }
            }
            if (found == null) {
                appendLog("Устройство не найдено или не подключено");
                // Returns before start, leaving the driver created but not started.
                return;
            }
            terminal.setBluetoothDevice(found);
        } else {
            List<UsbDevice> devices = terminal.getDevices();
            boolean found = false;
            String configured = settings.getDevice().replace("\\u003d", "=").replace("\\n", "").replace("\n", "");
            log.info("configured='" + configured + "'");
            // There is no break, so if several devices match, the last one is set.
            for (UsbDevice device : devices) {
                String current = describeUsbDevice(device).replace("\n", "");
                log.info("current='" + current + "'");
                if (current.equals(configured)) {
                    log.info("device found");

                    terminal.setUsbDevice(device);
                    found = true;
                }
            }
            if (!found) {
                appendLog("Устройство не найдено или не подключено");
                return;
            }

        }
        log.info("SkyPos start");
        terminal.start();
        // Covers a driver that is already READY after start, so waitForReady need not wait for a
        // state event.
        if (terminal.getState() == State.READY)
            ready = true;
        MultiposActivity self = this;
        // Events after destroy are filtered out, and observeOn makes onStateChanged run on the
        // main thread where it can touch views.
        disposables2.add(terminal.observeState()
                .filter(state -> self.isAlive(state))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> self.onStateChanged(state))
        );
    }

    private Timer timer;

    /**
     * Cancels any previous timer first, so only one countdown runs. After 60000 ms it logs a
     * timeout and shows the retry button from the timer thread through runOnUiThread; the terminal
     * operation itself is not cancelled.
     */
    final void startTimeout() {
        cancelTimeout();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    log.info("SkyPos Таймаут");
                    appendLog("Таймаут ожидания ответа от банковского приложения");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            retryButton.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Throwable e) {
                    log.error(e);
                }
            }
        }, 60000);
    }

    /**
     * Can be called more than once: the null check and the reset make repeated calls do nothing.
     */
    final void cancelTimeout() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Polls ready every 50 ms for up to 10000 ms, blocking the calling thread. An interrupt is
     * printed and ignored, and polling goes on. Payment passes retry=true so a timeout shows the
     * retry button; settlement passes false.
     */
    final boolean waitForReady(boolean retry) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (ready)
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        log.info("SkyPos Таймаут подключения");
        appendLog("Таймаут подключения");
        if (retry)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);
                }
            });
        return false;
    }

    /**
     * Needs both SUCCESS and a result code of 0. The null check comes first because comparing with
     * 0 unboxes the code.
     */
    final boolean isSuccessful(SimpleTransactionResult result) {
        return result.getResult() == Result.SUCCESS
                && result.getResultCode() != null
                && result.getResultCode() == 0;
    }
}
