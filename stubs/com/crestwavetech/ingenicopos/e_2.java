// Stand-in for com.crestwavetech.ingenicopos.e_2, the device object of the CrestWave Ingenico USB
// terminal library (obfuscated names kept, since the driver calls them). It behaves like a
// terminal started on a USB device: a payment waits for a card to be presented and is approved when
// its amount does not exceed the card's balance (else code 51); approved payments go into the
// batch, which the day close clears.
package com.crestwavetech.ingenicopos;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.crestwavetech.usbpos.State;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.math.BigDecimal;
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
 * e(context) creates the device; n sets the USB device, o starts and p stops it. q tests the link,
 * m pays, d closes the day and h cancels the running operation. f and g give the transport state.
 */
public class e_2 {

    /**
     * How long the terminal waits for a card, in milliseconds.
     */
    private static final long CARD_TIMEOUT_MS = 60000;

    private final BehaviorSubject<State> states = BehaviorSubject.createDefault(State.STOPPED);
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000L);
    private volatile UsbDevice device;
    private volatile boolean cancelled;
    private final BlockingQueue<BigDecimal> cards = new LinkedBlockingQueue<>();
    private final List<BigDecimal> batch = new CopyOnWriteArrayList<>();

    private e_2() {
    }

    private static volatile e_2 created;

    /**
     * The simulated terminal needs nothing from the context; the last one created is the terminal
     * at hand.
     */
    public static e_2 e(Context context) {
        created = new e_2();
        return created;
    }

    public static e_2 getCreated() {
        return created;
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

    public void n(UsbDevice device) {
        this.device = device;
    }

    /**
     * Starts the link. Without a USB device the terminal cannot be reached and stays stopped.
     */
    public void o() {
        if (device == null) {
            states.onNext(State.STOPPED);
            return;
        }
        states.onNext(State.RUNNING);
        states.onNext(State.READY);
    }

    public void p() {
        states.onNext(State.STOPPED);
    }

    public State f() {
        return states.getValue();
    }

    public Observable<State> g() {
        return states;
    }

    public void h() {
        cancelled = true;
    }

    public Single<h_2> q() {
        return Single.fromCallable(() -> f() == State.READY
                ? response(true, "00", null, null)
                : response(false, "99", null, null));
    }

    public Single<h_2> m(final BigDecimal amount) {
        return Single.fromCallable(() -> pay(amount));
    }

    public Single<h_2> d() {
        return Single.fromCallable(() -> {
            if (f() != State.READY) {
                return response(false, "99", null, null);
            }
            BigDecimal total = BigDecimal.ZERO;
            for (BigDecimal amount : batch) total = total.add(amount);
            batch.clear();
            return response(true, "00", null, total);
        });
    }

    private h_2 pay(BigDecimal amount) throws InterruptedException {
        if (f() != State.READY) {
            return response(false, "99", null, amount);
        }
        cancelled = false;
        BigDecimal balance = null;
        long end = System.currentTimeMillis() + CARD_TIMEOUT_MS;
        while (balance == null && !cancelled && System.currentTimeMillis() < end) {
            balance = cards.poll(50, TimeUnit.MILLISECONDS);
        }
        if (cancelled || balance == null) {
            // Cancelled at the terminal, or no card came: declined with the "operation cancelled" code.
            return response(false, "17", null, amount);
        }
        if (amount.compareTo(balance) > 0) {
            return response(false, "51", null, amount);
        }
        batch.add(amount);
        long number = sequence.incrementAndGet();
        return response(true, "00", String.format(Locale.ROOT, "%06d", number % 1000000L), amount);
    }

    private h_2 response(boolean success, String code, String authCode, BigDecimal amount) {
        long number = sequence.incrementAndGet();
        String transactionId = success && authCode != null ? String.valueOf(number) : null;
        String rrn = success && authCode != null ? String.format(Locale.ROOT, "%012d", number) : null;
        return new h_2(success, code, authCode, transactionId, rrn, amount, new Date());
    }
}
