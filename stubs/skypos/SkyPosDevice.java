// Stand-in for skypos.SkyPosDevice of the SkyPos terminal library. It behaves like a terminal started
// on a Bluetooth or USB device: a payment waits for a card to be presented and is approved when its
// amount does not exceed the card's balance (else code 51); approved payments go into the batch,
// which the day close totals and clears.
package skypos;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import com.crestwavetech.usbpos.State;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A SkyPos terminal reached over Bluetooth or USB. The operations block until the terminal
 * answers, so callers run them off the main thread. State changes go to the state listener.
 */
public class SkyPosDevice {

    public interface StateListener {
        void onStateChanged(State state);
    }

    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000L);
    private volatile State state = State.STOPPED;
    private volatile StateListener stateListener;
    private volatile BluetoothDevice bluetoothDevice;
    private volatile UsbDevice usbDevice;
    private volatile int timeoutMs = 60000;
    private volatile boolean cancelled;
    private final BlockingQueue<BigDecimal> cards = new LinkedBlockingQueue<>();
    private final List<BigDecimal> batch = new CopyOnWriteArrayList<>();

    SkyPosDevice() {
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
        this.usbDevice = null;
    }

    public void setUsbDevice(UsbDevice device) {
        this.usbDevice = device;
        this.bluetoothDevice = null;
    }

    /**
     * Input/output timeout for one exchange with the terminal, in milliseconds.
     */
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * A card with this balance is presented to the terminal; the waiting (or the next) payment
     * reads it.
     */
    public void presentCard(BigDecimal balance) {
        cards.add(balance);
    }

    /**
     * Amounts of the payments since the last day close.
     */
    public List<BigDecimal> getBatch() {
        return new ArrayList<>(batch);
    }

    public State getState() {
        return state;
    }

    /**
     * Opens the link. Without a device to talk to the terminal stays stopped.
     */
    public void start() {
        if (bluetoothDevice == null && usbDevice == null) {
            setState(State.STOPPED);
            return;
        }
        setState(State.RUNNING);
        setState(State.READY);
    }

    public void stop() {
        setState(State.STOPPED);
    }

    public void cancel() {
        cancelled = true;
    }

    public SkyPosResult testConnection() {
        if (state != State.READY) {
            return failure("Терминал не подключен");
        }
        return new SkyPosResult(true, "00", "OK", null, null, null, null, new Date(), null);
    }

    public SkyPosResult pay(BigDecimal amount) {
        if (state != State.READY) {
            return failure("Терминал не подключен");
        }
        cancelled = false;
        BigDecimal balance = null;
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (balance == null && !cancelled && System.currentTimeMillis() < end) {
                balance = cards.poll(50, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (cancelled) {
            return new SkyPosResult(false, "17", "Операция отменена", null, null, null, amount, new Date(), null);
        }
        if (balance == null) {
            return new SkyPosResult(false, "99", "Карта не предъявлена", null, null, null, amount, new Date(), null);
        }
        if (amount.compareTo(balance) > 0) {
            return new SkyPosResult(false, "51", "Недостаточно средств", null, null, null, amount, new Date(), null);
        }
        batch.add(amount);
        long number = sequence.incrementAndGet();
        String authCode = String.format(Locale.ROOT, "%06d", number % 1000000L);
        String rrn = String.format(Locale.ROOT, "%012d", number);
        Date date = new Date();
        String slip = "ОПЛАТА\nСУММА: " + amount.toPlainString() + " RUB\nКОД АВТОРИЗАЦИИ: " + authCode
                + "\nRRN: " + rrn + "\n" + format(date) + "\nОДОБРЕНО";
        return new SkyPosResult(true, "00", "ОДОБРЕНО", authCode, rrn, String.valueOf(number), amount, date, slip);
    }

    public SkyPosResult closeDay() {
        if (state != State.READY) {
            return failure("Терминал не подключен");
        }
        Date date = new Date();
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal amount : batch) total = total.add(amount);
        String slip = "СВЕРКА ИТОГОВ\n" + format(date) + "\nОПЕРАЦИЙ: " + batch.size() + "\nИТОГО: "
                + total.toPlainString() + " RUB\nИТОГИ СОВПАЛИ";
        batch.clear();
        return new SkyPosResult(true, "00", "ИТОГИ СОВПАЛИ", null, null, null, total, date, slip);
    }

    private SkyPosResult failure(String message) {
        return new SkyPosResult(false, "99", message, null, null, null, null, new Date(), null);
    }

    private static String format(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(date);
    }

    private void setState(State newState) {
        state = newState;
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }
}
